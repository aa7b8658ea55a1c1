package app.village.move

import landscape.spine.SpineLandscapeActor
import script.Actor

/**
 * Shows or hides the stick the actor holds (the "stick" slot of its skeleton).
 */
class StickVisibilityAction(private val visible: Boolean) : Actor() {
    override fun start() {
        (performer as SpineLandscapeActor).spine.setAttachment(SLOT, if (visible) SLOT else "")
        finish()
    }

    companion object {
        const val SLOT = "stick"
    }
}
