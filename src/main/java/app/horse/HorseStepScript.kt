package app.horse

import animal.script.AnimalWalkScript
import animal.script.Pose
import app.village.move.MoveToScript
import base.DirectionUtils
import random.Randoms

/**
 * The horse takes a few steps: [setup] sends it [MIN_STEP] to [MAX_STEP] ahead, or back the
 * other way when the way ahead is blocked, within its walk range, where it stands.
 */
class HorseStepScript : AnimalWalkScript("horse_step") {
    fun setup() {
        val horse = animal
        val direction = if (horse.canWalk()) horse.direction else DirectionUtils.opposite(horse.direction)
        val range = horse.getWalkRange()
        val x = horse.worldX + DirectionUtils.sign(direction) * Randoms.range(MIN_STEP, MAX_STEP)
        add(MoveToScript(x.coerceIn(range.start, range.end)))
        setPose(Pose.STAND)
    }

    private companion object {
        const val MIN_STEP = 100f
        const val MAX_STEP = 300f
    }
}
