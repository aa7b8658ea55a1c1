package dog

import action.PlayAnimation
import animal.script.Animal
import animal.script.AnimalWalkScript
import animal.script.Pose
import arena.ActorAnimal
import script.Actor

/**
 * The dog's side of a two-actor scene ([activityName]): it keeps the dog in the activity, offers
 * itself to the scene as the dog's part ([ActorAnimal.partTask]) and waits, standing by, until
 * the scene takes its queue over. The scene plays the dog's clips with [DogAnimation] and
 * [LieDownAction].
 */
open class ScriptDog(private val activityName: String) : AnimalWalkScript("script_dog") {
    private val dog: ActorAnimal
        get() = actor as ActorAnimal

    /**
     * Plays dog clip [name] once.
     */
    inner class DogAnimation(name: String) : PlayAnimation(name)

    /**
     * The dog lies down ([down]) or gets up again, playing the clips that take it there.
     */
    inner class LieDownAction(private val down: Boolean) : Actor() {
        private var step: Actor? = null

        override fun start() {
            val animal = performer as Animal
            val pose = if (down) Pose.LIE else Pose.STAND
            if (animal.pose == pose) {
                finish()
                return
            }
            val change = animal.createPoseActivity(pose)
            step = change
            change.onDone { if (!isEnded) finish() }
            change.startOn(animal)
        }

        override fun update2(dt: Float) {
            step?.advance(dt)
        }

        override fun cancel() {
            step?.cancel()
            super.cancel()
        }
    }

    override fun onStart() {
        val dog = dog
        if (!dog.isActivityActive(activityName)) {
            if (dog.activity != null || dog.goingActivity != null) dog.resetActivity()
            dog.activity = activityName
        }
        dog.partTask = this
    }

    override fun runTask() {
        // Once its scene is over the script ends.
        if (!hasPlayedScene()) waitFor(WAIT_MS)
    }

    override fun onFinish() {
        super.onFinish()
        val dog = dog
        if (dog.partTask === this) dog.partTask = null
    }

    companion object {
        private const val WAIT_MS = 500L
    }
}
