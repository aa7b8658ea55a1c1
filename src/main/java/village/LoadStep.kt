package village

import arena.ActorAnimal
import script.Actor

/**
 * A step that loads the skeleton of [animal] and finishes once it is loaded (at once when it
 * already is).
 */
class LoadStep(private val animal: ActorAnimal) : Actor() {
    override fun start() {
        animal.load { finish() }
    }
}
