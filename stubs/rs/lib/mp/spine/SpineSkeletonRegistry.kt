// Stand-in for the landscape host's skeleton files: there are none, so skeletons are described here.
package rs.lib.mp.spine

/**
 * The animation tables of the skeletons, by skeleton name (the skeleton file name without
 * ".skel", e.g. "tree" for "tree.skel"). A skeleton is created on first use and is open: every
 * non-empty animation name exists and lasts [defaultDuration] seconds.
 */
object SpineSkeletonRegistry {
    var defaultDuration = 1f
    private val skeletons = HashMap<String, SpineSkeletonData>()

    fun get(name: String): SpineSkeletonData {
        return skeletons.getOrPut(name) { SpineSkeletonData(name) }
    }
}

class SpineSkeletonData internal constructor(val name: String) {
    /** Slot names the skeleton has; empty unless the host adds some. */
    val slots = HashSet<String>()

    /** When true, loading this skeleton fails. */
    var isMissing = false

    fun hasAnimation(animation: String): Boolean = animation.isNotEmpty()
}
