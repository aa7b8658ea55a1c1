package common

/**
 * A span of floats from [start] to [end], such as the x range an actor may walk in or a spread
 * of step lengths. The bounds are stored in order, so `Range(132f, 68f)` is 68..132.
 */
class Range(start: Float, end: Float) {
    var start: Float = minOf(start, end)
    var end: Float = maxOf(start, end)

    /** A range of the single value [value]. */
    constructor(value: Float) : this(value, value)

    fun getCenter(): Float = (start + end) / 2f

    /**
     * Widens the range by [amount] at both ends (narrows it for a negative amount), in place.
     * A range narrowed past its width collapses to its center.
     */
    fun inflate(amount: Float): Range {
        val center = getCenter()
        start -= amount
        end += amount
        if (start > end) {
            start = center
            end = center
        }
        return this
    }

    /** Whether the two ranges share at least one value. */
    fun overlaps(other: Range): Boolean = start <= other.end && other.start <= end

    override fun toString(): String = "Range($start, $end)"
}
