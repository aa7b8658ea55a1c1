package color

import math.Color4

/**
 * Colour transform operations that return new transforms (see [createColorTransform] for the
 * layout).
 */
object ColorTransforms {
    fun copy(transform: FloatArray): FloatArray = transform.copyOf()

    /** Each of the eight values [t] of the way from [from] to [to]: 0 gives [from], 1 gives [to]. */
    fun lerp(from: FloatArray, to: FloatArray, t: Float): FloatArray =
        FloatArray(8) { i -> from[i] + (to[i] - from[i]) * t }

    /**
     * [transform] with its colour multipliers moved toward the colour of [color] by its alpha:
     * alpha 0 leaves them, alpha 1 sets them to the colour. The alpha multiplier and the offsets
     * are kept. A light colour above 1 brightens, e.g. (1.75, 1.75, 1.75, 1) for a flame.
     */
    fun tint(transform: FloatArray, color: Color4): FloatArray {
        val c = color.getData()
        val result = transform.copyOf()
        for (i in 0 until 3) {
            result[i] = transform[i] + (c[i] - transform[i]) * c[3]
        }
        return result
    }
}
