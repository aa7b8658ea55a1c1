package app.random

import random.RandomSource

/**
 * Draws random indices while avoiding the [memory] most recent results, so the same animation or
 * sound does not come up twice in a row. With `RandomIndex(2)`, `next(7)` never returns either of
 * the last two indices it gave. When [max] is too small to avoid them all, only the newest
 * `max - 1` are avoided.
 */
class RandomIndex(private val memory: Int) {
    private val recent = ArrayDeque<Int>()

    /** A random index in 0 until [max]. */
    fun next(max: Int): Int {
        require(max > 0) { "max must be positive, max=$max" }
        val avoided = recent.takeLast(minOf(memory, max - 1)).toSet()
        val candidates = (0 until max).filter { it !in avoided }
        val index = candidates[RandomSource.Default.nextInt(candidates.size)]
        recent.addLast(index)
        while (recent.size > memory) recent.removeFirst()
        return index
    }
}
