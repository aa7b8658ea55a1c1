/*
 * Moves an animal one level up (direction 3) or down (direction 4). It queues a
 * LevelTransitionScript with the route's direction code and speed and the destination level's
 * motion. A finish callback then sets the animal's levelId. Any other direction throws.
 */
package animal.script

import app.village.move.LevelTransitionScript
import arena.Acceptance
import arena.LevelRoute
import levels.VillageLevels
import logging.ErrorLog

class TransitionActivity(private val direction: Int) : AnimalWalkScript("transition") {
    /**
     * Returns REJECT for every activity id, while the other walk scripts in this package return
     * PASS.
     */
    override fun acceptActivity(activityId: String) = Acceptance.REJECT

    override fun runActivity() {
        check(animal.route.levelType != LevelRoute.LevelId.NONE.get())

        when (direction) {
            // up
            3 -> {
                if (animal.route.levelType == VillageLevels.LevelType.BACKYARD) {
                    ErrorLog.put("animal", animal.toString())
                    ErrorLog.put("animal.name", animal.name)
                    throw IllegalStateException("up from backyard")
                }
                // Unlike the down branch, findLevel(3) is used without a null check.
                val upLevel = animal.findLevel(3)
                val route = checkNotNull(animal.route.upRoute)

                addInstantActivity(LevelTransitionScript(route.directionCode, "motion", upLevel.motion, route.speed))

                // levelId changes only in the finish callback, after the transition script has
                // been queued.
                addFinishCallback { animal.levelId = upLevel.levelId }
            }
            // down
            4 -> {
                // A missing lower level throws with the current levelId and the animal's name.
                val downLevel = animal.findLevel(4) ?: run {
                    val message = "down level is null, levelId=${animal.levelId}, animal=${animal.name}"
                    throw IllegalStateException(message)
                }
                // checkNotNull throws when the route has no down route.
                val route = checkNotNull(animal.route.downRoute)
                addInstantActivity(LevelTransitionScript(route.directionCode, "motion", downLevel.motion, route.speed))
                addFinishCallback { animal.levelId = downLevel.levelId }
            }
            else -> throw IllegalStateException("Unexpected direction=$direction")
        }
        finish()
    }
}
