package yo.lib.mp.model.landscape

import com.google.gson.JsonObject

/**
 * The catalogue entry of one landscape, read from its description.
 */
class LandscapeInfo(private val json: JsonObject) {
    val id: String = json.get("id").asString
    val name: String = json.get("name").asString
    val width: Int = json.get("width")?.asInt ?: 0
    val height: Int = json.get("height")?.asInt ?: 0
    var trialDaysCounter = 0
    var rewardedTrial = true
    private val properties = HashMap<String, String>()

    private val manifest = Manifest()

    fun getManifest(): Manifest {
        return manifest
    }

    fun setProperty(key: String, value: String) {
        properties[key] = value
    }

    /**
     * A property set on this info wins; otherwise the "default" of its propertiesUi entry is
     * used, and a property with neither is false.
     */
    fun getBoolean(key: String): Boolean {
        properties[key]?.let { return it.toBoolean() }
        val entry = json.getAsJsonArray("propertiesUi")
            ?.map { it.asJsonObject }
            ?.firstOrNull { it.get("id")?.asString == key }
        return entry?.get("default")?.asString?.toBoolean() ?: false
    }

    inner class Manifest {
        /**
         * 1 is the portrait block, 2 the landscape block; null when the description has none.
         */
        fun getOrientationInfo(orientation: Int): OrientationInfo? {
            val block = json.getAsJsonObject(if (orientation == 1) "portrait" else "landscape") ?: return null
            return OrientationInfo(block)
        }
    }

    class OrientationInfo(private val block: JsonObject) {
        fun getPivot(): Point {
            val pivot = block.getAsJsonObject("pivot")
            return Point(pivot.get("x").asFloat, pivot.get("y").asFloat)
        }

        fun getUndisclosedSize(): Size {
            val size = block.getAsJsonObject("undisclosedSize")
            return Size(size.get("width").asFloat, size.get("height").asFloat)
        }
    }

    class Point(val x: Float, val y: Float) {
        fun getCoords(): FloatArray {
            return floatArrayOf(x, y)
        }
    }

    class Size(val width: Float, val height: Float)
}
