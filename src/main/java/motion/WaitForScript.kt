package motion

import script.Actor

/**
 * Waits until [script], which runs elsewhere (another actor's), has ended.
 */
class WaitForScript(private val script: Actor) : Actor() {
    override fun start() {
        script.onDone { finish() }
    }
}
