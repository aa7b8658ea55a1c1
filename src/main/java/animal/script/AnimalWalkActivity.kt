/*
 * Walks the animal to a fixed x by queuing a GoTargetActivity. When the walk finishes, it calls
 * exited() if the animal has gone past the target x for the way it faces. The smooth setting is
 * copied to animal.smoothWalk at start and cleared at finish.
 */
package animal.script

import arena.Acceptance
import arena.LevelSpan
import base.DirectionUtils

class AnimalWalkActivity(private val x: Float) : AnimalWalkScript("animalWalk") {
    override fun acceptActivity(activityId: String) = Acceptance.PASS

    override fun runActivity() {
        setPose(Pose.STAND)
        addActivity(GoTargetActivity(LevelSpan(x)))
        addFinishCallback {
            val targetX = animal.targetX(animal.direction)
            val dx = animal.worldX - targetX
            // The product is positive only past the target in the facing direction: with sign +1,
            // worldX 520 and targetX 500 give 20 > 0, so the animal counts as exited.
            if (dx * DirectionUtils.sign(animal.direction) > 0f) {
                animal.exited()
            }
        }
        finish()
    }

    private var smooth = false

    /**
     * Eases the walk in and out instead of starting and stopping at full speed.
     */
    fun setSmooth(value: Boolean) {
        smooth = value
    }

    override fun onStart() {
        animal.smoothWalk = smooth
    }

    override fun onFinish() {
        animal.smoothWalk = false
    }
}
