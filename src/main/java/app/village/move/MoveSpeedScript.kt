package app.village.move

import arena.ActorAnimal
import script.Actor

/**
 * Sets the gait the actor's next moves take ("walk", "run"): their clip folder and speed.
 */
class MoveSpeedScript(private val gait: String) : Actor() {
    override fun start() {
        (performer as ActorAnimal).baseAnimationName = gait
        finish()
    }
}
