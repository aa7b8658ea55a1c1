// Stand-in for the landscape host's font registry (a name only; nothing is drawn).
package font

class Font(val name: String)

object FontRegistry {
    private val default = Font("default")

    fun defaultFont(): Font {
        return default
    }
}
