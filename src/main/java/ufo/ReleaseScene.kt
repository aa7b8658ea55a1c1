package ufo

import geom.Vector2
import livestock.LivestockActor
import scene.SceneActions
import script.Actor
import village.TravelStep

/**
 * The UFO puts an abducted actor down at [point] (x, z): it flies over the place, and the actor
 * comes down in the beam playing the scene clip ([setSceneAnimation]).
 */
class ReleaseScene(private val point: Vector2) : SceneActions("release") {
    private var sceneAnimation = "scene/abduction/release"

    fun setSceneAnimation(name: String) {
        sceneAnimation = name
    }

    override fun runActivity() {
        val target = arenaActor
        val ufo = host.ufo
        if (ufo.isVisible) {
            val flight = SceneActions("ufo_release")
            flight.add(TravelStep(point.x, ufo.worldY, point.y, FLIGHT_SPEED))
            ufo.runScript(flight)
            add(motion.WaitForScript(flight))
        }
        addCallback {
            target.worldX = point.x
            target.worldZ = point.y
            target.isVisible = true
            target.playAnimationOnTrack(0, sceneAnimation, false)
        }
        add(ClipEnd())
        addCallback {
            (target as? LivestockActor)?.isAbducted = false
        }
    }

    /**
     * Waits for the clip on the actor's body track to end.
     */
    private class ClipEnd : Actor() {
        override fun update2(dt: Float) {
            val entry = (performer as arena.ActorAnimal).trackEntries[0]
            if (entry == null || entry.isComplete) finish()
        }
    }

    companion object {
        private const val FLIGHT_SPEED = 300f
    }
}
