package action

import arena.ActorAnimal
import script.ActorScript

/**
 * A step of a scene: [start], then [tick] every frame, ended with [finish]; [waitTrack] waits for
 * a clip to play out.
 */
abstract class SceneAction : ActorScript() {
    abstract val name: String

    override fun stepName(): String? = name

    override fun update2(dt: Float) {
        super.update2(dt)
        if (isRunning) {
            tick(dt)
        }
    }

    open fun tick(dt: Float) {
    }

    /**
     * Once the clip on [track] of the actor has played to its end (or the track is empty), calls
     * [onDone] and finishes the step.
     */
    fun waitTrack(track: Int, dt: Float, onDone: () -> Any?) {
        val actor = performer as? ActorAnimal ?: return
        val entry = actor.spine.state.getCurrent(track)
        if (entry == null || entry.isComplete) {
            onDone()
            finish()
        }
    }
}
