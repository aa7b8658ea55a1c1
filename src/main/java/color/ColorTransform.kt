package color

/*
 * A colour transform is a FloatArray(8): the red, green, blue and alpha multipliers, then the red,
 * green, blue and alpha offsets (offsets in 0..1 units). A colour c becomes c * multiplier + offset.
 */

/** The identity transform, with the alpha multiplier set to [alpha] (0 hides, 1 shows). */
fun createColorTransform(alpha: Float = 1f): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

/**
 * Tints [transform] in place by the RGB colour [color] (0xRRGGBB): each colour multiplier is
 * multiplied by its channel, so white leaves the transform as it is.
 */
fun tintColorTransform(transform: FloatArray, color: Int): FloatArray {
    transform[0] *= ((color shr 16) and 0xFF) / 255f
    transform[1] *= ((color shr 8) and 0xFF) / 255f
    transform[2] *= (color and 0xFF) / 255f
    return transform
}

/**
 * The RGB colour [amount] of the way from [from] to [to], channel by channel: amount 0 gives
 * [from], 1 gives [to].
 */
fun mixColors(from: Int, to: Int, amount: Float): Int {
    var result = 0
    for (shift in intArrayOf(16, 8, 0)) {
        val a = (from shr shift) and 0xFF
        val b = (to shr shift) and 0xFF
        val mixed = Math.round(a + (b - a) * amount).coerceIn(0, 255)
        result = result or (mixed shl shift)
    }
    return result
}

/**
 * Writes into [out] the transform that applies [first] and then [second]:
 * multiplier = m1 * m2, offset = o1 * m2 + o2. [out] may be either input.
 */
fun concatColorTransforms(first: FloatArray, second: FloatArray, out: FloatArray): FloatArray {
    for (i in 0 until 4) {
        val m1 = first[i]
        val o1 = first[i + 4]
        val m2 = second[i]
        val o2 = second[i + 4]
        out[i] = m1 * m2
        out[i + 4] = o1 * m2 + o2
    }
    return out
}
