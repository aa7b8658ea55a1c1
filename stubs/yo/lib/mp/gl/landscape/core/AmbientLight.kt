// Stand-in for the landscape host's ambient light of a landscape.
package yo.lib.mp.gl.landscape.core

import yo.lib.mp.gl.landscape.context.LandscapeContext

class AmbientLight internal constructor(private val context: LandscapeContext) {
    /** True while the lamps are on (the context's light state). */
    fun level(): Boolean {
        return context.lightState.isOn
    }
}
