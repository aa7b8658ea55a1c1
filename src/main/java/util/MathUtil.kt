package util

/**
 * Clamped linear mappings.
 */
object MathUtil {
    /**
     * Where [value] lies between [min] and [max], as 0..1, clamped: (0.6, 0.2, 1.0) gives 0.5.
     */
    fun normalize(value: Float, min: Float, max: Float): Float {
        if (max == min) return if (value < min) 0f else 1f
        return ((value - min) / (max - min)).coerceIn(0f, 1f)
    }

    /**
     * [value] mapped from [inMin]..[inMax] onto [outMin]..[outMax], clamped to the output range:
     * (10, 0, 20, 0.4, 0.7) gives 0.55.
     */
    fun mapRange(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        return outMin + (outMax - outMin) * normalize(value, inMin, inMax)
    }
}
