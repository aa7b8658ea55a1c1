// Stand-in for the landscape host's debug trace line of an actor (kept as data; nothing is drawn).
package rs.lib.mp.pixi

import rs.lib.mp.gl.actor.Projector

class LineTrace(val projector: Projector, val container: DisplayObjectContainer) : DisplayObject() {
    var color: Int = 0
        private set
    var thickness: Float = 1f
        private set

    @JvmName("setColorFn")
    fun setColor(value: Int) {
        color = value
    }

    @JvmName("setThicknessFn")
    fun setThickness(value: Float) {
        thickness = value
    }
}
