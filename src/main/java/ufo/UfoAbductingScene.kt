package ufo

import arena.ActorAnimal
import scene.SceneActions
import village.TravelStep

/**
 * The UFO's part of an abduction: it comes in from the nearer side of the view to hover over
 * [target], beams, waits until the target has been taken up (hidden), and carries it for
 * [CARRY_MS] before the scene ends.
 */
class UfoAbductingScene(private val target: ActorAnimal) : SceneActions("ufo_abducting") {
    /**
     * True once the UFO hovers over the target and beams.
     */
    var isOverTarget = false
        private set

    override fun runActivity() {
        val ufo = arenaActor
        val side = if (target.worldX < 0f) 1 else 2
        ufo.worldZ = target.worldZ
        ufo.worldY = target.worldY + HOVER_Y + 300f
        ufo.worldX = target.worldXFor(side, target.worldZ)
        ufo.activate()
        ufo.isVisible = true
        ufo.playAnimationOnTrack(0, "fly", true)
        add(TravelStep(target.worldX, target.worldY + HOVER_Y, target.worldZ, SPEED))
        addCallback {
            isOverTarget = true
            ufo.playAnimationOnTrack(0, "beam", true)
        }
    }

    override fun onActivityStep() {
        if (!isOverTarget) return
        if (target.isVisible) {
            waitFor(POLL_MS)
        } else if (!carried) {
            carried = true
            arenaActor.playAnimationOnTrack(0, "fly", true)
            waitFor(CARRY_MS)
        }
    }

    private var carried = false

    companion object {
        private const val HOVER_Y = 350f
        private const val SPEED = 400f
        private const val POLL_MS = 200L
        private const val CARRY_MS = 3000L
    }
}
