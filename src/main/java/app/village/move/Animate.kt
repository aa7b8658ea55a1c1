package app.village.move

import landscape.spine.SpineLandscapeActor
import script.Actor

/**
 * Sets the gait the actor moves with ("walk", "run"): its base animation, which the next move
 * plays.
 */
class Animate(private val gait: String) : Actor() {
    override fun start() {
        (performer as SpineLandscapeActor).baseAnimationName = gait
        finish()
    }

    override fun stepName(): String = "Animate $gait"
}
