// Stand-in for the landscape host's Spine skeleton (skin and slots only; there is no pose).
package rs.lib.mp.spine

class Skeleton internal constructor(private val owner: SpineObject) {
    var skin: String? = ""

    /** How many times the setup pose was restored (there is no pose to reset). */
    var setupPoseCount = 0
        private set

    @JvmName("setSkinFn")
    fun setSkin(name: String?) {
        skin = name
    }

    fun setToSetupPose() {
        setupPoseCount++
    }

    fun hasSlot(name: String): Boolean {
        return owner.skeletonData?.slots?.contains(name) == true
    }
}
