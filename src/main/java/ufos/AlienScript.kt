package ufos

import random.Randoms
import scene.SceneActions
import ufo.Ufo
import village.AnimationStep
import village.TravelStep

/**
 * An alien has a look around: the UFO flies in from beyond one screen edge, comes down to hover
 * over the yard, beams the alien down, lets it look around, beams it up again and flies off past
 * the other edge, where it is hidden again.
 */
class AlienScript : SceneActions("ufo_alien") {

    override fun runActivity() {
        val ufo = actor as Ufo
        val helper = ufo.getArena().helper
        val side = if (Randoms.range(0f, 1f) < 0.5f) 1 else 2
        val exitSide = if (side == 1) 2 else 1
        ufo.worldX = helper.offscreenX(side, YARD_Z, UfoFlightScript.EDGE_MARGIN)
        ufo.worldY = UfoFlightScript.MAX_Y
        ufo.worldZ = YARD_Z
        ufo.direction = exitSide
        ufo.isVisible = true
        ufo.setAnimation(0, "fly", true)
        ufo.setAnimation(1, "lights", true)
        add(TravelStep(helper.randomVisibleX(YARD_Z, 2f * UfoFlightScript.EDGE_MARGIN), HOVER_Y, YARD_Z, UfoFlightScript.SPEED))
        addCallback { ufo.setAnimation(0, "hover", true) }
        add(AnimationStep("alien/beam_down"))
        add(AnimationStep("alien/look_around", Randoms.range(3f, 6f)))
        add(AnimationStep("alien/beam_up"))
        addCallback { ufo.setAnimation(0, "fly", true) }
        add(TravelStep(helper.offscreenX(exitSide, YARD_Z, UfoFlightScript.EDGE_MARGIN), UfoFlightScript.MAX_Y, YARD_Z, UfoFlightScript.FAST_SPEED))
    }

    override fun onFinish() {
        val ufo = performer as? Ufo ?: return
        ufo.isVisible = false
    }

    companion object {
        /** The alien is beamed down onto the yard in front of the house. */
        private const val YARD_Z = 1000f
        private const val HOVER_Y = 260f
    }
}
