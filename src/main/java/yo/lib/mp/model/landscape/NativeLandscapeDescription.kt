package yo.lib.mp.model.landscape

import com.google.gson.JsonParser
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import java.io.StringReader

/**
 * A landscape description in the relaxed JSON form of [NativeLandscapeInfos]: unquoted and quoted
 * keys, numbers and booleans written as strings or bare, raw line breaks inside strings.
 */
class NativeLandscapeDescription(private val text: String) {
    fun createInfo(): LandscapeInfo {
        val reader = JsonReader(StringReader(text))
        reader.setStrictness(Strictness.LENIENT)
        return LandscapeInfo(JsonParser.parseReader(reader).asJsonObject)
    }
}
