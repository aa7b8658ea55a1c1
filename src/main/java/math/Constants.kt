package math

/**
 * Shared easing math.
 */
object Constants {
    /**
     * The smooth Hermite step of [x] from [edge0] to [edge1]: 0 at edge0, 1 at edge1, eased in
     * between and clamped outside. The edges may be reversed for a fall: smoothstep(x, 1, 0.9) is
     * 1 up to 0.9 and falls to 0 at 1.
     */
    fun smoothstep(x: Float, edge0: Float, edge1: Float): Float {
        if (edge0 == edge1) return if (x < edge0) 0f else 1f
        val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }
}
