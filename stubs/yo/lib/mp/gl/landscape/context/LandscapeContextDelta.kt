// Stand-in for the landscape host's context change delta.
package yo.lib.mp.gl.landscape.context

import context.ContextDelta

/** What changed in a [LandscapeContext]: [all], the [light], or the [season]. */
class LandscapeContextDelta(all: Boolean = false, light: Boolean = false, val season: Boolean = false) :
    ContextDelta(all, light) {
    override fun toString(): String {
        return "LandscapeContextDelta(all=$all, light=$light, season=$season)"
    }
}
