package app.village.move

import arena.ActorAnimal
import script.Actor

/**
 * Takes gait [motion] ("walk", "run") for the moves that follow and starts its loop clip.
 */
class PlayMotionScript(private val motion: String) : Actor() {
    override fun start() {
        val actor = performer as ActorAnimal
        actor.baseAnimationName = motion
        val clip = actor.getGaitAnimationName("default")
        if (actor.trackAnimations[0] != clip) {
            actor.playAnimationOnTrack(0, clip, true)
        }
        finish()
    }
}
