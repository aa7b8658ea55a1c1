package storks

import random.Randoms
import scene.SceneActions
import village.AnimationStep
import village.LoadStep
import village.TravelStep

/**
 * A stork comes home: in from beyond one screen edge, down onto the nest on the roof, where it
 * lands and stays, standing idle.
 */
class StorkLandingScript(private val controller: StorkController) : SceneActions("stork_landing") {

    override fun runActivity() {
        val stork = actor as Stork
        // The stork may not be loaded yet (loading hides it), so it is set out once it is.
        add(LoadStep(stork))
        addCallback { setOut(stork) }
    }

    private fun setOut(stork: Stork) {
        val helper = controller.getArena().helper
        val side = if (Randoms.range(0f, 1f) < 0.5f) 1 else 2
        val z = StorkController.SKY_Z
        stork.setBundle(false)
        stork.worldX = helper.offscreenX(side, z, StorkController.EDGE_MARGIN)
        stork.worldY = StorkController.SKY_Y
        stork.worldZ = z
        stork.direction = if (side == 1) 2 else 1
        stork.isVisible = true
        stork.setAnimation(0, "fly", true)
        val approachX = StorkController.NEST_X - (if (side == 1) 1f else -1f) * 120f
        add(TravelStep(approachX, StorkController.NEST_Y + 80f, StorkController.NEST_Z, StorkController.FLIGHT_SPEED))
        add(TravelStep(StorkController.NEST_X, StorkController.NEST_Y, StorkController.NEST_Z - 1f, StorkController.FLIGHT_SPEED / 2f))
        add(AnimationStep("land"))
        addCallback { stork.setAnimation(0, "idle", true) }
    }
}
