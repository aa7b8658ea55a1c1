// Stand-in for the landscape host library's array helpers (its obfuscated names kept).
package T0

@Suppress("ClassName")
object j_2 {
    /** The last element; throws when empty. */
    fun <T> X(array: Array<T>): T {
        return array.last()
    }

    /** The first element; throws when empty. */
    fun <T> F(array: Array<T>): T {
        return array.first()
    }
}
