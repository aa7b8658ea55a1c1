package village

import animal.script.Pose
import arena.ActorAnimal
import dog.ScriptDog

/**
 * Starts the dog's side of a game with grandpa ([activity]) once the dog is in place: it turns to
 * grandpa, takes [pose] and waits for him. [repeat] holds the flags the game was started with.
 */
open class DogStartScript(
    repeat: UInt,
    arena: VillageArena,
    private val activity: String,
    private val pose: Pose
) : ScriptDog(activity) {
    private val village = arena

    init {
        setFlags(repeat)
    }

    override fun doStart() {
        val dog = actor as ActorAnimal
        dog.direction = if (village.grandpa.worldX < dog.worldX) 1 else 2
        setPose(pose)
    }

    override fun runTask() {
        // Grandpa taken from the game before it began does not come: the dog stops waiting.
        if (village.grandpa.isActivityActive(activity)) super.runTask()
    }
}
