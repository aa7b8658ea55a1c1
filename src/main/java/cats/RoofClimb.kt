package cats

import animal.script.AnimalWalkScript
import animal.script.GoTargetActivity
import animal.script.Pose
import arena.LevelSpan
import creature.CreatureStepScript
import levels.VillageLevels.LevelType
import motion.ClipMotion
import random.Randoms

/**
 * The cat climbs onto the roof of the house: it goes to the corner of the house on the bench row
 * (nav node 3), jumps up, sits on the roof for a while, and jumps down again.
 */
object RoofClimb {
    private const val CORNER_X = 180f
    private const val ROOF_Y = 250f

    class Step : CreatureStepScript.Step {
        override fun build(script: CreatureStepScript) {
            val cat = script.animal
            if (cat.levelId != LevelType.BENCH) {
                // A cat changes level only by the paths: from elsewhere it leaves the view and
                // comes onto the bench row from the left.
                if (cat.isPlanted) script.add(AnimalWalkScript.ExitOffscreenScript())
                script.addCallback {
                    cat.setZone(LevelType.BENCH)
                    cat.direction = 2
                    cat.worldX = cat.offscreenX(1)
                }
            }
            script.addActivity(GoTargetActivity(LevelSpan(CORNER_X, LevelType.BENCH).also { it.setFacing(2); it.setLocked(true) }))
            script.add(ClipMotion("roof/jump_up").toStep())
            script.addCallback { cat.worldY = ROOF_Y }
            script.setPose(Pose.SIT)
            script.waitFor(Randoms.nextDelay(5000L, 12000L))
            script.setPose(Pose.STAND)
            script.add(ClipMotion("roof/jump_down").toStep())
            // Back on the ground also when the climb is cut off on the roof.
            script.onDone { cat.worldY = 0f }
        }
    }
}
