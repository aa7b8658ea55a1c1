package app.renlatec

import action.Wait
import animal.AnimalPartScript
import arena.ActorAnimal
import base.DirectionUtils
import dog.ScriptDog
import levels.VillageLevels.LevelType
import scene.SceneActions
import script.Actor
import village.ArenaActivity
import village.CharacterId

/**
 * Calls the dog over to someone sitting on the bench and starts the petting ([DogPettingScene])
 * once it is there.
 */
object BenchDog {
    /** The dog's activity while it is petted. */
    const val PETTING = "dog_petting"

    /** How far beside the bench sitter the dog lies down. */
    private const val GAP = 90f

    /**
     * Calls the dog to [human] when it is free (out and about, in no activity): it walks to the
     * spot beside the bench and waits there to be petted while [human]'s script runs. Its own life
     * goes on afterwards.
     */
    fun call(human: ActorAnimal) {
        val dog = human.getArena().dog
        if (dog.isDisposed || dog.hasActivity() || dog.script == null || !dog.isShown) return
        val walk = SceneActions("dog_to_bench")
        val wait = ScriptDog(PETTING)
        walk.add(AnimalPartScript(Spot(human)))
        walk.add(wait)
        dog.runScript(walk) { if (!it.isCancelled) dog.setAutonomous(true) }
        // Once the caller's script is over nobody pets it: a dog not petted yet goes its ways.
        human.script?.onDone { if (!wait.isInScene() && !wait.hasPlayedScene()) walk.leave() }
    }

    /**
     * Starts the petting between the dog, when it waits beside the bench, and [bench], the
     * scene of the one sitting there ([human]). Returns true when it started.
     */
    fun tryStart(bench: SceneActions, human: CharacterId): Boolean {
        val dog = bench.body.getArena().dog
        val task = dog.partTask as? ScriptDog ?: return false
        if (!task.isRunning || !dog.isActivityActive(PETTING)) return false
        DogPettingScene(task, bench, human)
        return true
    }

    /**
     * The spot beside [human] on the bench row, facing [human].
     */
    private class Spot(human: ActorAnimal) :
        ArenaActivity(human.worldX + DirectionUtils.sign(human.direction) * GAP, LevelType.BENCH) {
        init {
            setFacing(DirectionUtils.flip(human.direction))
        }

        override fun createAction(): Actor = Wait(0)
    }
}

