package village

import landscape.spine.SpineLandscapeActor
import rs.lib.mp.spine.SpineTrackEntry
import script.Actor

/**
 * A step that plays [animation] on track 0 of its Spine actor: once, finishing when it
 * completes, or, for a [loopSeconds] above zero, looping and finishing after that many seconds.
 */
class AnimationStep(
    private val animation: String,
    private val loopSeconds: Float = 0f
) : Actor() {
    private var entry: SpineTrackEntry? = null
    private var elapsed = 0f

    override fun start() {
        val actor = performer as SpineLandscapeActor
        entry = actor.setAnimation(0, animation, loopSeconds > 0f)
    }

    override fun update2(dt: Float) {
        elapsed += dt
        val current = entry ?: return
        val done = if (loopSeconds > 0f) elapsed >= loopSeconds else current.isComplete
        if (done) {
            finish()
        }
    }
}
