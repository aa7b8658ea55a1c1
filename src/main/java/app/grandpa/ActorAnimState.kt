package app.grandpa

import app.spine.SpineTrackParams
import arena.ActorAnimal
import rs.lib.mp.spine.SpineTrackEntry
import spine.AnimationRequest

/**
 * The clips of a scene's actor: what its tracks play, and starting clips on them through the
 * scene (so the scene's speed and blend times apply).
 */
class ActorAnimState(private val actor: ActorAnimal, private val scene: GrandpaScene) {
    /**
     * The gait the actor moves in ("walk", "run", ...).
     */
    fun currentName(): String = actor.getBaseAnimationName()

    /**
     * The current entry of each track (null for an empty track).
     */
    fun tracks(): Array<SpineTrackEntry?> = actor.trackEntries

    fun getTracks(): Array<SpineTrackEntry?> = tracks()

    fun getTrackEntries(): Array<SpineTrackEntry?> = tracks()

    /**
     * The clip name of each track ("" for an empty track); writable.
     */
    fun getTrackAnimations(): Array<String> = actor.trackAnimations

    /**
     * Empties every track and puts the skeleton back in its setup pose.
     */
    fun reset() {
        actor.clearAllTracks()
    }

    /**
     * Plays every clip of the scene at [speed], the current ones included.
     */
    fun setSpeed(speed: Float) {
        scene.setClipSpeed(speed)
        for (entry in actor.trackEntries) {
            entry?.timeScale = scene.getTimeScale()
        }
    }

    /**
     * Starts [params] on [track]; null when the skeleton has no such clip.
     */
    fun start(track: Int, params: SpineTrackParams): SpineTrackEntry? {
        if (params.loadExclusively) {
            for (i in actor.trackEntries.indices) {
                if (i != track && actor.trackEntries[i] != null) actor.stopAnimation(i)
            }
        }
        val entry = scene.host().tracks.setAnimation(track, AnimationRequest(params.animationName, false)) ?: return null
        entry.mixDuration = params.mixDuration
        return entry
    }

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? {
        return scene.host().tracks.setAnimation(track, AnimationRequest(name, loop))
    }
}
