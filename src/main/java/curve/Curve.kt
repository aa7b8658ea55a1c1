package curve

/**
 * A piecewise-linear function through [points]. Outside the points it holds the first or last
 * value.
 */
class Curve(points: Array<CurvePoint>) {
    private val points: List<CurvePoint> = points.sortedBy { it.x }

    init {
        require(points.isNotEmpty()) { "a curve needs at least one point" }
    }

    /** The value at [x]: through (0, 0.002), (10, 0.004), x = 5 gives 0.003. */
    fun evaluate(x: Float): Float {
        val first = points.first()
        if (x <= first.x) return first.y
        for (i in 1 until points.size) {
            val b = points[i]
            if (x <= b.x) {
                val a = points[i - 1]
                if (b.x == a.x) return b.y
                return a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x)
            }
        }
        return points.last().y
    }
}
