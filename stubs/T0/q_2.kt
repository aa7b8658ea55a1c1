// Stand-in for the landscape host library's list builder (its obfuscated names kept).
package T0

@Suppress("ClassName")
object q_2 {
    /** The values as a list, in order. */
    fun n(vararg values: Int): List<Int> {
        return values.toList()
    }
}
