// Stand-in for the landscape host's Rectangle.
package rs.lib.mp.pixi

import rs.core.event.Signal

/**
 * A rectangle whose [onChange] fires when a field changes. The constructor stores the values
 * without going through the open setters, so a subclass may override them (for example to make
 * them read-only).
 */
open class Rectangle(x: Float, y: Float, width: Float, height: Float) {
    constructor() : this(0f, 0f, 0f, 0f)

    val onChange = Signal<Rectangle>()

    private var storedX = x
    private var storedY = y
    private var storedWidth = width
    private var storedHeight = height

    open var x: Float
        get() = storedX
        set(value) {
            if (storedX == value) return
            storedX = value
            onChange.dispatch(this)
        }

    open var y: Float
        get() = storedY
        set(value) {
            if (storedY == value) return
            storedY = value
            onChange.dispatch(this)
        }

    open var width: Float
        get() = storedWidth
        set(value) {
            if (storedWidth == value) return
            storedWidth = value
            onChange.dispatch(this)
        }

    open var height: Float
        get() = storedHeight
        set(value) {
            if (storedHeight == value) return
            storedHeight = value
            onChange.dispatch(this)
        }

    @JvmName("getXFn")
    fun getX(): Float = x

    @JvmName("getYFn")
    fun getY(): Float = y

    @JvmName("getWidthFn")
    fun getWidth(): Float = width

    @JvmName("getHeightFn")
    fun getHeight(): Float = height

    /** Copies all four values from [r]; [onChange] fires once if anything changed. */
    fun copyFrom(r: Rectangle) {
        val nx = r.x
        val ny = r.y
        val nw = r.width
        val nh = r.height
        if (storedX == nx && storedY == ny && storedWidth == nw && storedHeight == nh) return
        storedX = nx
        storedY = ny
        storedWidth = nw
        storedHeight = nh
        onChange.dispatch(this)
    }

    /** A new rectangle with every value multiplied by [f]. */
    fun scaled(f: Float): Rectangle {
        return Rectangle(x * f, y * f, width * f, height * f)
    }

    override fun toString(): String {
        return "Rectangle(x=$x, y=$y, width=$width, height=$height)"
    }

    /**
     * The corner coordinates: left, top, right, bottom.
     */
    fun coords(): FloatArray = floatArrayOf(x, y, x + width, y + height)
}
