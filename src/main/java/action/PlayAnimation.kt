package action

import landscape.spine.SpineLandscapeActor
import rs.lib.mp.spine.SpineTrackEntry
import script.Actor

/**
 * Plays a clip once on the actor's main track and ends when it has completed, or when another
 * clip has taken the track over. A gait ("walk", "run") is not a clip: it becomes the actor's
 * base animation, which its next move plays, and the step ends at once.
 */
open class PlayAnimation(private val name: String) : Actor() {
    /**
     * Starts the clip after the one playing on the track instead of cutting it.
     */
    var queued = false

    /**
     * Goes back to the idle clip once the clip has completed.
     */
    var thenIdle = false

    private var entry: SpineTrackEntry? = null

    override fun start() {
        val actor = performer as SpineLandscapeActor
        if (name == "walk" || name == "run") {
            actor.baseAnimationName = name
            finish()
            return
        }
        entry = actor.setAnimation(0, name, false, queued)
    }

    override fun update2(dt: Float) {
        val actor = performer as SpineLandscapeActor
        val played = entry ?: return
        val current = actor.spine.state.getCurrent(0)
        // A queued clip counts as replaced only once it has started and then left the track.
        val started = current === played || played.trackTime > 0f
        if (played.isComplete || (started && current !== played)) {
            if (thenIdle && actor.spine.state.getCurrent(0) === played) {
                actor.setAnimation(0, IDLE, true)
            }
            finish()
        }
    }

    override fun stepName(): String = "${this::class.simpleName} $name"

    companion object {
        const val IDLE = "idle/default"
    }
}
