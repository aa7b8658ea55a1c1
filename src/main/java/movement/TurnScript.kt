package movement

import animal.script.Animal
import base.DirectionUtils
import script.Actor

/**
 * Turns the animal round to face a way: the one set with [setTargetDirection], else the way it
 * prefers ([Animal.preferredDirection]). It plays the gait's turn clip and flips when the clip
 * ends; facing that way already, it ends at once.
 */
class TurnScript : Actor() {
    private var target = 0

    fun setTargetDirection(direction: Int) {
        target = direction
    }

    private val animal: Animal
        get() = performer as Animal

    override fun start() {
        val a = animal
        val to = if (target != 0) target else a.preferredDirection
        if (to == 0 || to == a.direction) {
            finish()
            return
        }
        a.motion.stop()
        a.playAnimation(0, a.getGaitAnimationName("turn"), false)
    }

    override fun update2(dt: Float) {
        val a = animal
        val entry = a.trackEntries[0]
        if (entry == null || entry.isComplete) {
            a.direction = DirectionUtils.opposite(a.direction)
            a.playAnimation(0, a.pose.idleClip, true)
            finish()
        }
    }
}
