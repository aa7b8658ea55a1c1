package random

import kotlin.random.Random

/**
 * A source of random numbers. [Default] is the one shared source the scripts draw from; it is
 * also reached as [shared].
 */
open class RandomSource(private val random: Random) {

    /** A random Int in 0 until [bound]. */
    fun nextInt(bound: Int): Int = random.nextInt(bound)

    /** A random Float in [0, 1). */
    fun nextFloat(): Float = random.nextFloat()

    fun nextBoolean(): Boolean = random.nextBoolean()

    /**
     * A random Int between [a] and [b], both included; the order of the bounds does not matter.
     * For example, (10, 20) gives one of the eleven values 10..20.
     */
    fun nextIntInRange(a: Int, b: Int): Int = random.nextInt(minOf(a, b), maxOf(a, b) + 1)

    /** A random Long between [a] and [b], both included; the order of the bounds does not matter. */
    fun nextLongInRange(a: Long, b: Long): Long = random.nextLong(minOf(a, b), maxOf(a, b) + 1)

    companion object Default : RandomSource(Random.Default) {
        /** The shared source itself. */
        val shared: RandomSource
            get() = this
    }
}
