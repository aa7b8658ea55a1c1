package random

import common.Range

/**
 * Random picks and values drawn from the shared [RandomSource].
 */
object Randoms {
    private val source: RandomSource
        get() = RandomSource.Default

    /** One element of [items], each equally likely. An empty array is an error. */
    fun <T> pick(items: Array<out T>): T {
        require(items.isNotEmpty()) { "pick from an empty array" }
        return items[source.nextInt(items.size)]
    }

    /** One element of [items], each equally likely. An empty list is an error. */
    fun <T> pick(items: List<T>): T {
        require(items.isNotEmpty()) { "pick from an empty list" }
        return items[source.nextInt(items.size)]
    }

    /** A random Float from [min] (included) to [max]. For example, (1.5, 8) gives a delay in seconds. */
    fun range(min: Float, max: Float): Float = min + (max - min) * source.nextFloat()

    /** A random Float from the range's start to its end. */
    fun inRange(range: Range): Float = range(range.start, range.end)

    /** A random Long from [min] to [max], both included. */
    fun between(min: Long, max: Long): Long = source.nextLongInRange(min, max)

    /** A delay in milliseconds from [min] to [max], both included. */
    fun nextDelay(min: Long, max: Long): Long = between(min, max)
}
