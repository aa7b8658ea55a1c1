package geom

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A 2D point or vector: (x, z) on the ground or (x, y) on screen. The two components live in one
 * FloatArray that callers may read and write in place through [values] or any of its synonyms
 * ([getData], [getCoords], [components], [toArray], [asArray]). The arithmetic
 * ([plus], [minus], [times], [div], [add], [scale], [rotate], [normalized]) returns new vectors.
 */
class Vector2(x: Float, y: Float) {
    val values: FloatArray = floatArrayOf(x, y)

    /** The zero vector. */
    constructor() : this(0f, 0f)

    /** Both components set to [value]; `Vector2(0f)` is the zero vector. */
    constructor(value: Float) : this(value, value)

    constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())

    var x: Float
        get() = values[0]
        set(value) {
            values[0] = value
        }

    var y: Float
        get() = values[1]
        set(value) {
            values[1] = value
        }

    fun values(): FloatArray = values

    fun getData(): FloatArray = values

    fun getCoords(): FloatArray = values

    fun components(): FloatArray = values

    fun toArray(): FloatArray = values

    fun asArray(): FloatArray = values

    fun length(): Float = sqrt(x * x + y * y)

    /** The unit vector in the same direction; the zero vector stays zero. */
    fun normalized(): Vector2 {
        val length = length()
        return if (length == 0f) Vector2() else Vector2(x / length, y / length)
    }

    operator fun plus(other: Vector2): Vector2 = Vector2(x + other.x, y + other.y)

    operator fun minus(other: Vector2): Vector2 = Vector2(x - other.x, y - other.y)

    operator fun times(factor: Float): Vector2 = Vector2(x * factor, y * factor)

    operator fun div(divisor: Float): Vector2 = Vector2(x / divisor, y / divisor)

    /** The same as [plus]. */
    fun add(other: Vector2): Vector2 = this + other

    /** The same as [times]. */
    fun scale(factor: Float): Vector2 = this * factor

    /** This vector turned by [radians] counter-clockwise; (1, 0) turned by pi/2 gives (0, 1). */
    fun rotate(radians: Float): Vector2 {
        val c = cos(radians)
        val s = sin(radians)
        return Vector2(x * c - y * s, x * s + y * c)
    }

    override fun toString(): String = "($x, $y)"

    companion object {
        /** The unit vector at [radians] from +X. */
        fun fromAngle(radians: Float): Vector2 = Vector2(cos(radians), sin(radians))
    }
}
