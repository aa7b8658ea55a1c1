package motion

import animal.script.Animal
import scene.SceneActions
import script.Actor

/**
 * What a village actor's body does for a while: it starts its clips in [bindSpineListener] and is
 * advanced every frame until it [finish]es. It plays inside the actor's running [script]; the
 * step that plays it there is [toStep].
 */
abstract class Motion {
    /**
     * The name the motion is logged by.
     */
    abstract val actorName: String

    /**
     * The scene the motion plays in.
     */
    lateinit var script: SceneActions

    var isDone = false
        private set

    protected val creature: Animal
        get() = script.creature()

    /**
     * Starts the motion's clips and listens to their events.
     */
    abstract fun bindSpineListener()

    /**
     * Called every frame with the frame's seconds.
     */
    abstract fun advance(f: Float)

    fun finish() {
        isDone = true
    }

    /**
     * Ends the motion once the clip on [track] has played through (or is gone).
     */
    protected fun advanceTrack(track: Int, f: Float) {
        val entry = script.arenaActor.trackEntries[track]
        if (entry == null || (!entry.loop && entry.isComplete)) {
            finish()
        }
    }

    fun toStep(): Actor = Step(this)

    override fun toString(): String = actorName

    /**
     * Plays [motion] in the scene its actor runs, until the motion is done.
     */
    private class Step(private val motion: Motion) : Actor() {
        override fun start() {
            val actor = performer as arena.ActorAnimal
            motion.script = actor.script as? SceneActions ?: SceneActions(motion.actorName).also { it.actor = actor }
            motion.bindSpineListener()
            if (motion.isDone) finish()
        }

        override fun update2(dt: Float) {
            motion.advance(dt)
            if (motion.isDone) finish()
        }
    }
}
