package village

import rs.lib.mp.pixi.Circle
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A small coloured dot placed at a world position, for debug overlays.
 */
class DebugMarker(view: LandscapeView) : LandscapeActor(view, Circle()) {
    private val dot: Circle
        get() = content as Circle

    init {
        name = "debug_marker"
        dot.setRadius(RADIUS)
    }

    fun setColor(color: Int) {
        dot.setColor(color)
    }

    companion object {
        private const val RADIUS = 8f
    }
}
