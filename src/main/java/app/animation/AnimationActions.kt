package app.animation

import arena.ActorAnimal
import base.DirectionUtils
import script.Actor
import script.ActorScript
import spine.AnimationRequest

/**
 * Clip steps of a scene: play a clip on a track, wait.
 */
object AnimationActions {
    /**
     * Plays [name] once on [track] ("body", "hand", "head", or "all": the body track with the
     * other tracks cleared). With [flip] the actor faces the other way once the clip has played
     * (e.g. after turning to face away, the turn back comes out on the other side).
     */
    class Play(private val name: String, private val track: String, private val flip: Boolean = false) : ActorScript() {
        private var trackIndex = 0

        override fun stepName(): String? = "play($name)"

        override fun start() {
            val actor = performer as ActorAnimal
            trackIndex = when (track) {
                "all", "body" -> 0
                "hand" -> 1
                "head" -> 2
                else -> throw IllegalArgumentException("Unknown track $track")
            }
            if (track == "all") {
                for (i in 1 until actor.trackEntries.size) {
                    if (actor.trackEntries[i] != null) actor.stopAnimation(i)
                }
            }
            if (host().tracks.setAnimation(trackIndex, AnimationRequest(name, false)) == null) {
                finish()
            }
        }

        override fun doTick() {
            val actor = performer as ActorAnimal
            val entry = actor.spine.state.getCurrent(trackIndex)
            if (entry == null || entry.isComplete || entry.animationName != name) {
                if (flip) {
                    actor.direction = DirectionUtils.flip(actor.direction)
                }
                finish()
            }
        }
    }

    /**
     * Waits [seconds] seconds.
     */
    class Wait(private val seconds: Int) : Actor() {
        private var waited = 0f

        override fun update2(dt: Float) {
            waited += dt
            if (waited >= seconds) finish()
        }
    }
}
