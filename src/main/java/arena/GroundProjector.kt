package arena

import geom.Vector2
import rs.lib.mp.gl.actor.Projector

/**
 * Projects points of the ground plane (world x, world z) to the screen and back, through the
 * landscape's perspective [projector]. A ground point has world y 0.
 */
class GroundProjector(private val projector: Projector) {
    /**
     * The screen point of the ground point ([Vector2.x] = world x, [Vector2.y] = world z).
     */
    fun toScreen(ground: Vector2): Vector2 {
        val z = ground.y
        return Vector2(projector.worldToScreenX(ground.x, z), projector.worldToScreenY(0f, z))
    }

    /**
     * The ground point seen at [screen]. Screen points at or above the horizon map to the far
     * limit of the ground.
     */
    fun toWorld(screen: Vector2): Vector2 {
        val below = screen.y - projector.horizonY
        val z = if (below > MIN_BELOW_HORIZON) {
            projector.cameraHeight * projector.scale * projector.focalLength / below - projector.focalLength
        } else {
            MAX_Z
        }
        return Vector2(projector.screenToWorldX(screen.x, z), z)
    }

    companion object {
        private const val MIN_BELOW_HORIZON = 1e-3f
        private const val MAX_Z = 100000f
    }
}
