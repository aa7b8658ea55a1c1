package app.village.move

import animal.script.Animal
import script.Actor
import kotlin.math.abs
import kotlin.math.sign

/**
 * Takes the animal along a path to the next level, [direction] 3 up (away from the viewer) or 4
 * down, at [speed] world units per second, playing clip "<[animation]>/up" or "/down". With
 * [mode] "motion" the animal moves in depth while the clip plays; otherwise it plays the clip in
 * place and lands on the new level when the clip ends (a jump).
 */
class LevelTransitionScript(
    private val direction: Int,
    private val mode: String,
    private val animation: String,
    private val speed: Float
) : Actor() {
    private var targetZ = 0f
    private var floorY = 0f

    private val animal: Animal
        get() = performer as Animal

    override fun start() {
        val next = checkNotNull(animal.findLevel(direction)) {
            "no level ${if (direction == 3) "up" else "down"} from ${animal.levelId.label}"
        }
        targetZ = next.depthZ()
        floorY = next.getFloorY()
        animal.motion.stop()
        val clip = animation + (if (direction == 3) "/up" else "/down")
        animal.playAnimationOnTrack(0, clip, mode == MODE_MOTION)
    }

    override fun update2(dt: Float) {
        val actor = animal
        if (mode != MODE_MOTION) {
            val entry = actor.trackEntries[0]
            if (entry == null || entry.isComplete) land()
            return
        }
        val dz = targetZ - actor.worldZ
        val stepZ = speed * dt
        if (abs(dz) <= stepZ) {
            land()
            return
        }
        actor.worldZ += sign(dz) * stepZ
    }

    private fun land() {
        val actor = animal
        actor.worldZ = targetZ
        actor.worldY = floorY
        actor.playAnimationOnTrack(0, actor.pose.idleClip, true)
        finish()
    }

    companion object {
        const val MODE_MOTION = "motion"
    }
}
