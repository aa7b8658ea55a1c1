package dragonflies

import random.Randoms
import scene.SceneActions
import village.TravelStep

/**
 * A dragonfly's visit to the pond: it flies in low from beyond one screen edge, darts from point
 * to point over the water, hovering still between darts, and shoots off past the other edge. It
 * is hidden again when the visit ends.
 */
class DragonflyScript : SceneActions("dragonfly_flight") {

    override fun runActivity() {
        val dragonfly = actor as Dragonfly
        val helper = dragonfly.getArena().helper
        val side = if (Randoms.range(0f, 1f) < 0.5f) 1 else 2
        val exitSide = if (side == 1) 2 else 1
        val z = Randoms.range(POND_NEAR_Z, POND_FAR_Z)
        dragonfly.worldX = helper.offscreenX(side, z, EDGE_MARGIN)
        dragonfly.worldY = Randoms.range(MIN_Y, MAX_Y)
        dragonfly.worldZ = z
        dragonfly.direction = exitSide
        dragonfly.isVisible = true
        dragonfly.setAnimation(0, "fly", true)
        val darts = 3 + Randoms.range(0f, 3f).toInt()
        for (i in 0 until darts) {
            val pz = Randoms.range(POND_NEAR_Z, POND_FAR_Z)
            add(TravelStep(helper.randomVisibleX(pz, EDGE_MARGIN), Randoms.range(MIN_Y, MAX_Y), pz, DART_SPEED))
            addCallback { dragonfly.setAnimation(0, "hover", true) }
            waitFor(Randoms.between(500L, 1500L))
            addCallback { dragonfly.setAnimation(0, "fly", true) }
        }
        val endZ = Randoms.range(POND_NEAR_Z, POND_FAR_Z)
        add(TravelStep(helper.offscreenX(exitSide, endZ, EDGE_MARGIN), MAX_Y, endZ, DART_SPEED))
    }

    override fun onFinish() {
        val dragonfly = performer as? Dragonfly ?: return
        dragonfly.isVisible = false
    }

    companion object {
        /** The pond's depth band (the pond water part's z range). */
        private const val POND_NEAR_Z = 1040f
        private const val POND_FAR_Z = 1140f
        private const val MIN_Y = 20f
        private const val MAX_Y = 90f
        private const val DART_SPEED = 400f
        private const val EDGE_MARGIN = 60f
    }
}
