package app.village.move

import arena.ActorAnimal
import script.Actor

/**
 * Switches the actor to gait [gait] ("walk", "run", ...): its next moves use that clip folder.
 */
class SetGaitAction(private val gait: String) : Actor() {
    override fun start() {
        (performer as? ActorAnimal)?.baseAnimationName = gait
        finish()
    }
}
