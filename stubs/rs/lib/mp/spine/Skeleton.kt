// Stand-in for the landscape host's Spine skeleton (skin and slots only; there is no pose).
package rs.lib.mp.spine

class Skeleton internal constructor(private val owner: SpineObject) {
    var skin: String? = ""
        set(value) {
            if (!value.isNullOrEmpty() && value != field) rs.core.log("${owner.parent?.name}: skin $value")
            field = value
        }

    @JvmName("setSkinFn")
    fun setSkin(name: String?) {
        skin = name
    }

    fun setToSetupPose() {
    }

    fun hasSlot(name: String): Boolean {
        return owner.skeletonData?.slots?.contains(name) == true
    }

    /**
     * The slot at draw-order position [index].
     */
    fun getSlot(index: Int): SpineSlot = SpineSlot(owner, index)
}

/**
 * A slot of a skeleton. There is no geometry: the bounds of whatever a slot shows are the
 * skeleton's fixed box.
 */
class SpineSlot internal constructor(private val owner: SpineObject, val index: Int) {
    fun bounds(): rs.lib.mp.pixi.Rectangle = owner.getBounds(1)
}
