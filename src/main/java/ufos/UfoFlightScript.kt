package ufos

import random.Randoms
import scene.SceneActions
import ufo.Ufo
import village.TravelStep

/**
 * The UFO flies by: in from beyond one screen edge high over the village, a few zigzag hops with
 * a hover after each, and off past the other edge at full speed. It is hidden again when gone.
 */
class UfoFlightScript : SceneActions("ufo_flight") {

    override fun runActivity() {
        val ufo = actor as Ufo
        val helper = ufo.getArena().helper
        val side = if (Randoms.range(0f, 1f) < 0.5f) 1 else 2
        val exitSide = if (side == 1) 2 else 1
        ufo.worldX = helper.offscreenX(side, SKY_Z, EDGE_MARGIN)
        ufo.worldY = Randoms.range(MIN_Y, MAX_Y)
        ufo.worldZ = SKY_Z
        ufo.direction = exitSide
        ufo.isVisible = true
        ufo.setAnimation(0, "fly", true)
        ufo.setAnimation(1, "lights", true)
        val hops = 2 + Randoms.range(0f, 2f).toInt()
        for (i in 0 until hops) {
            add(TravelStep(helper.randomVisibleX(SKY_Z, EDGE_MARGIN), Randoms.range(MIN_Y, MAX_Y), SKY_Z, SPEED, 10f))
            addCallback { ufo.setAnimation(0, "hover", true) }
            waitFor(Randoms.between(800L, 2000L))
            addCallback { ufo.setAnimation(0, "fly", true) }
        }
        add(TravelStep(helper.offscreenX(exitSide, SKY_Z, EDGE_MARGIN), MAX_Y, SKY_Z, FAST_SPEED))
    }

    override fun onFinish() {
        val ufo = performer as? Ufo ?: return
        ufo.isVisible = false
    }

    companion object {
        /** The UFO flies far behind the village, high up. */
        const val SKY_Z = 1600f
        const val MIN_Y = 400f
        const val MAX_Y = 600f
        const val SPEED = 250f
        const val FAST_SPEED = 900f
        const val EDGE_MARGIN = 200f
    }
}
