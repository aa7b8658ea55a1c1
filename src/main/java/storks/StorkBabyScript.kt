package storks

import random.Randoms
import scene.SceneActions
import village.AnimationStep
import village.LoadStep
import village.TravelStep

/**
 * A stork brings a baby: it flies in from beyond one screen edge to the house door (location 2),
 * comes down and, [withBundle], lays the bundle at the door; then it flies off past the other
 * edge and is hidden again.
 */
class StorkBabyScript(private val withBundle: Boolean) : SceneActions("stork_baby") {

    override fun runActivity() {
        val stork = actor as Stork
        // The stork may not be loaded yet (loading hides it), so it is set out once it is.
        add(LoadStep(stork))
        addCallback { setOut(stork) }
    }

    private fun setOut(stork: Stork) {
        val arena = stork.getArena()
        val helper = arena.helper
        val door = arena.getLocations().getLocation(DOOR_LOCATION).getPosition()
        val side = if (Randoms.range(0f, 1f) < 0.5f) 1 else 2
        val exitSide = if (side == 1) 2 else 1
        val z = StorkController.SKY_Z
        stork.setBundle(withBundle)
        stork.worldX = helper.offscreenX(side, z, StorkController.EDGE_MARGIN)
        stork.worldY = StorkController.SKY_Y
        stork.worldZ = z
        stork.direction = exitSide
        stork.isVisible = true
        stork.setAnimation(0, "fly", true)
        add(TravelStep(door.x, DROP_Y, door.y + 2f, StorkController.FLIGHT_SPEED))
        if (withBundle) {
            add(AnimationStep("drop"))
            addCallback { stork.setBundle(false) }
        }
        addCallback { stork.setAnimation(0, "fly", true) }
        add(TravelStep(helper.offscreenX(exitSide, z, StorkController.EDGE_MARGIN), StorkController.SKY_Y, z, StorkController.FLIGHT_SPEED))
    }

    override fun onFinish() {
        val stork = performer as? Stork ?: return
        stork.isVisible = false
    }

    companion object {
        /** The nav location in front of the house door. */
        private const val DOOR_LOCATION = 2

        /** The height the stork hovers at while it lays the bundle down. */
        private const val DROP_Y = 60f
    }
}
