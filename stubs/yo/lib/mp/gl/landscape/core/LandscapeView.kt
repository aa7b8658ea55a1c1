// Stand-in for the landscape host's landscape view: the window a landscape is shown in.
package yo.lib.mp.gl.landscape.core

import geom.Vector2
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.context.LandscapeContext

class LandscapeView internal constructor(val landscape: Landscape) {
    val camera = Camera()
    private var vectorScale = 1f
    private val screenOffset = Vector2(0f, 0f)

    val renderer: Renderer
        get() = landscape.renderer

    val context: LandscapeContext
        get() = landscape.context

    /** Screen units per vector-art unit. */
    fun getVectorScale(): Float {
        return vectorScale
    }

    fun getScreenOffset(): Vector2 {
        return screenOffset
    }

    class Camera internal constructor() {
        /** The depth at which things are fully faded into the distance. */
        var farClipping = 2000f
    }
}
