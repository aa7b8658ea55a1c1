package butterflies

import random.Randoms
import scene.SceneActions
import village.TravelStep

/**
 * An insect's visit: it flies in from beyond one screen edge, wanders through a few points over
 * the yard, and leaves past the other edge. A butterfly settles on a flower on the way; a firefly
 * glows throughout. The insect is hidden again when the visit ends.
 */
class FlightScript : SceneActions("insect_flight") {
    private val insect: FlyingInsect
        get() = actor as FlyingInsect

    override fun runActivity() {
        val insect = insect
        val kind = insect.kind
        val helper = insect.getArena().helper
        val side = if (Randoms.range(0f, 1f) < 0.5f) 1 else 2
        val exitSide = if (side == 1) 2 else 1
        val z = Randoms.range(MIN_Z, MAX_Z)
        val y = Randoms.range(MIN_Y, MAX_Y)
        insect.worldX = helper.offscreenX(side, z, EDGE_MARGIN)
        insect.worldY = y
        insect.worldZ = z
        insect.direction = exitSide
        insect.isVisible = true
        insect.setAnimation(0, "fly", true)
        if (kind.glows) {
            insect.setAnimation(1, "glow", true)
        }
        val stops = 2 + (Randoms.range(0f, 3f)).toInt()
        val restAt = if (kind == FlyingInsect.Kind.BUTTERFLY) Randoms.range(0f, stops.toFloat()).toInt() else -1
        for (i in 0 until stops) {
            val pz = Randoms.range(MIN_Z, MAX_Z)
            val px = helper.randomVisibleX(pz, EDGE_MARGIN)
            if (i == restAt) {
                // Settles on a flower near the ground, rests, and takes off again.
                add(TravelStep(px, FLOWER_Y, pz, kind.speed, kind.flutter))
                addCallback { insect.setAnimation(0, "sit", true) }
                waitFor(Randoms.between(1500L, 3000L))
                addCallback { insect.setAnimation(0, "fly", true) }
            } else {
                add(TravelStep(px, Randoms.range(MIN_Y, MAX_Y), pz, kind.speed, kind.flutter))
            }
        }
        val endZ = Randoms.range(MIN_Z, MAX_Z)
        add(TravelStep(helper.offscreenX(exitSide, endZ, EDGE_MARGIN), Randoms.range(MIN_Y, MAX_Y), endZ, kind.speed, kind.flutter))
    }

    override fun onFinish() {
        val insect = performer as? FlyingInsect ?: return
        insect.isVisible = false
    }

    companion object {
        private const val MIN_Z = 860f
        private const val MAX_Z = 1150f
        private const val MIN_Y = 40f
        private const val MAX_Y = 180f
        private const val FLOWER_Y = 15f
        private const val EDGE_MARGIN = 60f
    }
}
