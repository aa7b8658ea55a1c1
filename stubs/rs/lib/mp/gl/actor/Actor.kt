// Stand-in for the landscape host's Actor: a display container placed in world coordinates.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A container at a world position (x, y, z) facing a [direction] (1 left, 2 right) that shows one
 * [content] object as its child. Setting [content] swaps that child.
 */
open class Actor(content: DisplayObject) : DisplayObjectContainer() {
    var content: DisplayObject = content
        set(value) {
            if (field === value) return
            val old = field
            if (old.parent === this) {
                removeChild(old)
            }
            field = value
            addChild(value)
        }

    var worldX: Float = 0f
    var worldY: Float = 0f
    open var worldZ: Float = 0f
    var direction: Int = 2

    init {
        super.addChild(content)
    }

    @JvmName("getWorldXFn")
    fun getWorldX(): Float = worldX

    @JvmName("setWorldXFn")
    fun setWorldX(value: Float) {
        worldX = value
    }

    @JvmName("getWorldYFn")
    fun getWorldY(): Float = worldY

    @JvmName("setWorldYFn")
    fun setWorldY(value: Float) {
        worldY = value
    }

    @JvmName("getWorldZFn")
    fun getWorldZ(): Float = worldZ

    @JvmName("setWorldZFn")
    fun setWorldZ(value: Float) {
        worldZ = value
    }

    @JvmName("getDirectionFn")
    fun getDirection(): Int = direction

    @JvmName("setDirectionFn")
    fun setDirection(value: Int) {
        direction = value
    }
}
