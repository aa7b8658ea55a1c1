package app.village.move

import animal.script.Animal
import script.Actor

/**
 * Sets the half cycle of the walk clip the animal's next walk starts on (0 starts a walk with
 * the first foot).
 */
class SetStepScript(private val step: Int) : Actor() {
    override fun start() {
        (performer as Animal).step = step
        finish()
    }
}
