package app.scene

import arena.ActorAnimal
import script.Actor

/**
 * The actor leaves the scene: it is hidden, and the scripts it runs end (see
 * [ActorAnimal.exited]).
 */
class ExitAction : Actor() {
    override fun start() {
        (performer as? ActorAnimal)?.exited()
        finish()
    }
}
