package app.village.move

import arena.ActorAnimal
import script.Actor

/**
 * Switches the clip the actor moves with to the loop of gait [gait] now, keeping its current
 * gait setting and speed (a run-in that eases into a walk).
 */
class MoveAnimationScript(private val gait: String) : Actor() {
    override fun start() {
        val actor = performer as ActorAnimal
        val clip = "$gait/default"
        if (actor.trackAnimations[0] != clip) {
            actor.playAnimationOnTrack(0, clip, true)
        }
        finish()
    }
}
