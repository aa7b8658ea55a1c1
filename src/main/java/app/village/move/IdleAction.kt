/*
 * Picks a random 1 to 3 second duration in start, stops the actor's motion, marks it standing and
 * loops the idle clip; doTick finishes once elapsed time reaches that duration.
 */
package app.village.move

import arena.ActorAnimal
import random.Randoms
import script.ActorScript
import spine.AnimationRequest

/**
 * The actor stands idle for a moment (1 to 3 seconds), playing its idle clip.
 */
class IdleAction : ActorScript() {
    private var duration = 0f

    override fun start() {
        duration = Randoms.range(MIN_SECONDS, MAX_SECONDS)
        // The duration is set before this check, so a performer that is not an ActorAnimal still
        // ends on time, just without the idle clip.
        val actor = performer as? ActorAnimal ?: return
        actor.motion.stop()
        actor.isStanding = true
        host().tracks.setAnimation(0, AnimationRequest(IDLE_CLIP, true))
    }

    override fun doTick() {
        if (elapsedTime >= duration) {
            finish()
        }
    }

    private companion object {
        const val IDLE_CLIP = "idle/default"
        const val MIN_SECONDS = 1f
        const val MAX_SECONDS = 3f
    }
}
