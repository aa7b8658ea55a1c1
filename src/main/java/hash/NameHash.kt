package hash

/**
 * The hash of a display-object name, the same value the display tree stores as `nameHash`
 * (`String.hashCode`), so children can be found by hash.
 */
object NameHash {
    fun of(name: String): Int = name.hashCode()
}
