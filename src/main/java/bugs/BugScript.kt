package bugs

import random.Randoms
import scene.SceneActions
import village.AnimationStep
import village.TravelStep

/**
 * A beetle's visit: it flies in from beyond one screen edge, lands on the ground in the yard,
 * crawls a few short stretches with pauses, takes off and flies away past the other edge. It is
 * hidden again when the visit ends.
 */
class BugScript : SceneActions("bug_visit") {

    override fun runActivity() {
        val bug = actor as Bug
        val helper = bug.getArena().helper
        val side = if (Randoms.range(0f, 1f) < 0.5f) 1 else 2
        val exitSide = if (side == 1) 2 else 1
        val z = Randoms.range(MIN_Z, MAX_Z)
        bug.worldX = helper.offscreenX(side, z, EDGE_MARGIN)
        bug.worldY = FLIGHT_Y
        bug.worldZ = z
        bug.direction = exitSide
        bug.isVisible = true
        bug.setAnimation(0, "fly", true)
        val landX = helper.randomVisibleX(z, 3f * EDGE_MARGIN)
        add(TravelStep(landX, FLIGHT_Y, z, FLIGHT_SPEED, 6f))
        add(TravelStep(landX, 0f, z, FLIGHT_SPEED / 2f))
        add(AnimationStep("land"))
        var x = landX
        val crawls = 1 + Randoms.range(0f, 3f).toInt()
        for (i in 0 until crawls) {
            x += Randoms.range(-CRAWL_LENGTH, CRAWL_LENGTH)
            val target = x
            addCallback { bug.setAnimation(0, "walk", true) }
            add(TravelStep(target, 0f, z, CRAWL_SPEED))
            add(AnimationStep("idle", Randoms.range(1f, 2.5f)))
        }
        add(AnimationStep("takeoff"))
        addCallback { bug.setAnimation(0, "fly", true) }
        add(TravelStep(helper.offscreenX(exitSide, z, EDGE_MARGIN), FLIGHT_Y * 1.5f, z, FLIGHT_SPEED, 6f))
    }

    override fun onFinish() {
        val bug = performer as? Bug ?: return
        bug.isVisible = false
    }

    companion object {
        private const val MIN_Z = 860f
        private const val MAX_Z = 1000f
        private const val FLIGHT_Y = 80f
        private const val FLIGHT_SPEED = 150f
        private const val CRAWL_SPEED = 12f
        private const val CRAWL_LENGTH = 40f
        private const val EDGE_MARGIN = 60f
    }
}
