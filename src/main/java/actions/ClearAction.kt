package actions

import landscape.spine.SpineLandscapeActor
import script.Actor

/**
 * Empties the actor's main track, the clip playing there and those queued after it, so the next
 * clip starts on a clear track.
 */
class ClearAction : Actor() {
    override fun start() {
        val actor = performer as SpineLandscapeActor
        if (actor.spine.state.getCurrent(0) != null) {
            actor.stopAnimation(0)
        }
        finish()
    }
}
