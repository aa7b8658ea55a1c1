package app.village.move

import arena.ActorAnimal
import script.Actor

/**
 * The actor moves on from where it is: it finishes the activity it is doing there, which frees
 * it for the next one.
 */
class MoveAction : Actor() {
    override fun start() {
        (performer as ActorAnimal).leaveScene()
        finish()
    }
}
