package action

import arena.ActorAnimal
import script.ActorScript

/**
 * A step of a scene: it starts with [start] (which calls [onStart]), and every frame [update2]
 * calls [update], which calls [tick]; it ends with [finish]. [completeWhen] and [updateTrack] end
 * it on a condition.
 */
open class ActionBase : ActorScript() {
    /**
     * The name the step is logged under, or null for its class name.
     */
    open fun getName(): String? = null

    override fun stepName(): String? = getName() ?: super.stepName()

    override fun start() {
        onStart()
    }

    open fun onStart() {
    }

    override fun update2(dt: Float) {
        super.update2(dt)
        if (isRunning) {
            update(dt)
        }
    }

    open fun update(dt: Float) {
        tick(dt)
    }

    open fun tick(dt: Float) {
    }

    /**
     * Finishes the step once [condition] holds (checked now).
     */
    fun completeWhen(dt: Float, condition: () -> Boolean) {
        if (isRunning && condition()) {
            finish()
        }
    }

    /**
     * Finishes the step once the clip on [track] of the actor has played to its end, or the track
     * is empty.
     */
    fun updateTrack(track: Int, dt: Float) {
        val actor = performer as? ActorAnimal ?: return
        val entry = actor.spine.state.getCurrent(track)
        if (entry == null || entry.isComplete) {
            finish()
        }
    }
}
