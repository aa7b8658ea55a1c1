package action

import landscape.spine.SpineLandscapeActor
import rs.lib.mp.spine.SpineTrackEntry
import script.Actor
import kotlin.math.floor

/**
 * Lets the clip playing on the actor's main track come to its end before the next step: a clip
 * played once is waited for until it has completed, a looping one until its current loop ends.
 * With nothing playing, or once another clip has taken the track over, the pause ends. Queued by
 * a side of a two-actor scene, it is also where the two sides meet: from then on it ends only once
 * the other side has reached as many pauses, or has left ([meeting]).
 */
open class Pause : Actor() {
    private var entry: SpineTrackEntry? = null
    private var loopEnd = 0f
    private var met: (() -> Boolean)? = null

    /**
     * Set by the scene whose side queued the pause; called when the side has reached the pause
     * (its clip over), it gives the test whether the other side has met it.
     */
    var meeting: (() -> () -> Boolean)? = null

    override fun start() {
        val actor = performer as SpineLandscapeActor
        val current = actor.spine.state.getCurrent(0)
        if (current != null && (current.loop || !current.isComplete)) {
            entry = current
            val duration = current.trackDuration
            loopEnd = if (current.loop && duration > 0f) (floor(current.trackTime / duration) + 1f) * duration else duration
        }
        update2(0f)
    }

    override fun update2(dt: Float) {
        val actor = performer as SpineLandscapeActor
        val waited = entry
        if (waited != null && actor.spine.state.getCurrent(0) === waited && waited.trackTime < loopEnd) return
        entry = null
        val test = met ?: (meeting?.invoke() ?: { true }).also { met = it }
        if (test()) finish()
    }
}
