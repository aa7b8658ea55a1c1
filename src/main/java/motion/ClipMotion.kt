package motion

import animal.script.Animal

/**
 * Plays clip [clip] once on track 0 of any village actor, then lets it go back to its idle clip
 * (an animal to the idle clip of its pose).
 */
class ClipMotion(private val clip: String) : Motion() {
    override val actorName: String
        get() = clip

    override fun bindSpineListener() {
        script.arenaActor.playAnimationOnTrack(0, clip, false)
    }

    override fun advance(f: Float) {
        advanceTrack(0, f)
        if (isDone) {
            val actor = script.arenaActor
            val idle = (actor as? Animal)?.pose?.idleClip ?: IDLE
            actor.playAnimationOnTrack(0, idle, true)
        }
    }

    companion object {
        private const val IDLE = "idle/default"
    }
}
