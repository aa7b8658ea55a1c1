package app.village.move

import script.Actor

/**
 * Keeps the queue it is in waiting until the step is cancelled, e.g. while a scene run beside it
 * goes on or until another actor's script ends this one.
 */
class WaitAction : Actor() {
    override fun update2(dt: Float) {
    }
}
