package math

import kotlin.math.sqrt

/**
 * A 3D vector, such as a velocity (x, y, z). Its components live in one FloatArray that callers
 * read and write in place through [values] or its synonyms.
 */
class Vec3(x: Float, y: Float, z: Float) {
    val values: FloatArray = floatArrayOf(x, y, z)

    /** All three components set to [value]; `Vec3(0f)` is the zero vector. */
    constructor(value: Float) : this(value, value, value)

    fun values(): FloatArray = values

    fun getData(): FloatArray = values

    fun getComponents(): FloatArray = values

    fun components(): FloatArray = values

    fun length(): Float = sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2])

    override fun toString(): String = "(${values[0]}, ${values[1]}, ${values[2]})"
}
