// Stand-in for the landscape host's line shape (kept as data; nothing is drawn).
package rs.lib.mp.pixi

import geom.Vector2

class Line : DisplayObject() {
    var color: Int = 0
        private set
    var thickness: Float = 1f
        private set
    var start: Vector2? = null
        private set
    var end: Vector2? = null
        private set

    @JvmName("setColorFn")
    fun setColor(value: Int) {
        color = value
    }

    @JvmName("setThicknessFn")
    fun setThickness(value: Float) {
        thickness = value
    }

    @JvmName("setStartFn")
    fun setStart(value: Vector2) {
        start = value
    }

    @JvmName("setEndFn")
    fun setEnd(value: Vector2) {
        end = value
    }
}
