package geom

/**
 * Geometry on the ground plane (x, z).
 */
object GeometryUtils {
    /**
     * Where segment A from (ax1, z1) to (ax2, z2) crosses segment B from (bx1, z1) to (bx2, z2),
     * as (x, z), or null when they do not cross. Both segments span the same depths, so they meet
     * at the fraction t of the way from z1 to z2 where their x values agree. Parallel segments
     * give null.
     */
    fun intersect(z1: Float, ax1: Float, ax2: Float, z2: Float, bx1: Float, bx2: Float): Pair<Float, Float>? {
        val denominator = (ax2 - ax1) - (bx2 - bx1)
        if (denominator == 0f) return null
        val t = (bx1 - ax1) / denominator
        if (t < 0f || t > 1f) return null
        return Pair(ax1 + (ax2 - ax1) * t, z1 + (z2 - z1) * t)
    }
}
