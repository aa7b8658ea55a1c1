package naming

/**
 * Numbered names: build("tracks/tail_", 3, 1) gives "tracks/tail_1", "tracks/tail_2",
 * "tracks/tail_3".
 */
object NameSequence {
    /** [count] names, [prefix] followed by the numbers from [start] on. */
    fun build(prefix: String, count: Int, start: Int): Array<String> = Array(count) { i -> prefix + (start + i) }
}
