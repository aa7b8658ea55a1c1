// Stand-in for the landscape host's circle shape (kept as data; nothing is drawn).
package rs.lib.mp.pixi

class Circle : DisplayObject() {
    var color: Int = 0
        private set
    var radius: Float = 0f
        private set

    @JvmName("setColorFn")
    fun setColor(value: Int) {
        color = value
    }

    @JvmName("setRadiusFn")
    fun setRadius(value: Float) {
        radius = value
    }
}
