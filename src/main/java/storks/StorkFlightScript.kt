package storks

import random.Randoms
import scene.SceneActions
import village.LoadStep
import village.TravelStep

/**
 * A stork flies over the village: in from beyond one screen edge, a turn above the nest with a
 * glide, and out past the other edge, where it is hidden again.
 */
class StorkFlightScript(private val controller: StorkController) : SceneActions("stork_flight") {

    override fun runActivity() {
        val stork = actor as Stork
        // The stork may not be loaded yet (loading hides it), so it is set out once it is.
        add(LoadStep(stork))
        addCallback { setOut(stork) }
    }

    private fun setOut(stork: Stork) {
        val helper = controller.getArena().helper
        val side = if (Randoms.range(0f, 1f) < 0.5f) 1 else 2
        val exitSide = if (side == 1) 2 else 1
        val z = StorkController.SKY_Z
        stork.setBundle(false)
        stork.worldX = helper.offscreenX(side, z, StorkController.EDGE_MARGIN)
        stork.worldY = StorkController.SKY_Y
        stork.worldZ = z
        stork.direction = exitSide
        stork.isVisible = true
        stork.setAnimation(0, "fly", true)
        val overX = StorkController.NEST_X
        val overY = StorkController.NEST_Y + 200f
        add(TravelStep(overX, overY, StorkController.NEST_Z + 60f, StorkController.FLIGHT_SPEED))
        addCallback { stork.setAnimation(0, "glide", true) }
        val turn = if (exitSide == 2) 1f else -1f
        add(TravelStep(overX + turn * 150f, overY + 40f, StorkController.NEST_Z + 140f, StorkController.FLIGHT_SPEED * 0.8f))
        addCallback { stork.setAnimation(0, "fly", true) }
        add(TravelStep(helper.offscreenX(exitSide, z, StorkController.EDGE_MARGIN), StorkController.SKY_Y, z, StorkController.FLIGHT_SPEED))
    }

    override fun onFinish() {
        val stork = performer as? Stork ?: return
        stork.isVisible = false
    }
}
