/*
 * Sets up an exit activity for an arena actor that cannot be interrupted and starts at the actor's
 * exit point for its current facing. Its action runs the optional callback, then waits.
 */
package village

import animal.script.Animal
import app.village.move.WaitAction
import arena.ActorAnimal
import scene.SceneActions
import script.Actor

class ArenaExitActor(arenaActor: ActorAnimal, private val exitCallback: ((SceneActions) -> Unit)? = null) : ArenaActivity() {
    init {
        setInterruptible(false)
        val direction = arenaActor.getDirection()
        setStartPoint(arenaActor.getExitPoint(direction))
        // Animals carry a level. Other actors only give a world depth, which is set instead.
        val animal = arenaActor as? Animal
        if (animal != null) {
            setLevel(animal.getLevel())
        } else {
            setLevelZ(arenaActor.getWorldZ())
        }
    }

    override fun createAction(): Actor {
        return object: SceneActions("exit") {
            override fun doStart() {
                exitCallback?.invoke(this)
                runAction(WaitAction())
            }
        }
    }
}
