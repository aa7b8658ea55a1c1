package math

/**
 * A colour with alpha: red, green, blue and alpha, each normally in 0..1 (a light colour may go
 * above 1).
 */
class Color4(r: Float, g: Float, b: Float, a: Float) {
    private val data = floatArrayOf(r, g, b, a)

    /** The colour [rgb] with alpha [a]. */
    constructor(rgb: Vec3, a: Float) : this(rgb.values[0], rgb.values[1], rgb.values[2], a)

    /** The components r, g, b, a, which may be changed in place. */
    fun getData(): FloatArray = data

    override fun toString(): String = "Color4(${data[0]}, ${data[1]}, ${data[2]}, ${data[3]})"
}
