// Stand-in for the landscape host's static scenery part: a clip tinted for its distance.
package parts

import context.ContextDelta
import scenery.LandscapePart

/** Re-tints its clip for [distance] on every full or light update. */
open class StaticObjectPart(path: String, val distance: Float) : LandscapePart(path) {
    override fun doOnUpdate(delta: ContextDelta) {
        if (!delta.all && !delta.light) return
        val clip = mc ?: return
        applyColor(clip, distance)
    }
}
