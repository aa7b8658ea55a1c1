// Stand-in for the landscape host library's shared random source (its obfuscated names kept).
package i1

import kotlin.random.Random

@Suppress("ClassName")
object d_2 {
    /** The shared random source; seeded, so runs repeat. */
    @Suppress("ClassName")
    object c {
        private var random = Random(DEFAULT_SEED)

        /** A float in [0, 1). */
        fun e(): Float {
            return random.nextFloat()
        }

        /** An int in [0, n). */
        fun g(n: Int): Int {
            return random.nextInt(n)
        }

        /** A float in [a, b). */
        fun h(a: Int, b: Int): Float {
            return a + random.nextFloat() * (b - a)
        }
    }

    const val DEFAULT_SEED = 1L
}
