package action

import landscape.spine.SpineLandscapeActor
import rs.lib.mp.spine.SpineTrackEntry
import script.Actor
import kotlin.math.floor

/**
 * Lets the clip playing on the actor's main track come to its end before the next step: a clip
 * played once is waited for until it has completed, a looping one until its current loop ends.
 * With nothing playing, or once another clip has taken the track over, the pause ends.
 */
open class Pause : Actor() {
    private var entry: SpineTrackEntry? = null
    private var loopEnd = 0f

    override fun start() {
        val actor = performer as SpineLandscapeActor
        val current = actor.spine.state.getCurrent(0)
        if (current == null || (!current.loop && current.isComplete)) {
            finish()
            return
        }
        entry = current
        val duration = current.trackDuration
        loopEnd = if (current.loop && duration > 0f) (floor(current.trackTime / duration) + 1f) * duration else duration
    }

    override fun update2(dt: Float) {
        val actor = performer as SpineLandscapeActor
        val waited = entry ?: return
        if (actor.spine.state.getCurrent(0) !== waited || waited.trackTime >= loopEnd) {
            finish()
        }
    }
}
