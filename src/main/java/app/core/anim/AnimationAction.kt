package app.core.anim

import landscape.spine.SpineLandscapeActor
import landscape.spine.TrackAnimation
import rs.lib.mp.spine.SpineTrackEntry
import script.Actor
import sound.SoundLibrary
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A step that plays clips it sets itself ([startAnimation]) and follows them every frame
 * ([updateAnim]); it ends once the clip it set on the track it follows ([applyUpdate]) has
 * completed or been replaced.
 */
abstract class AnimationAction : Actor() {
    private val entries = HashMap<Int, SpineTrackEntry>()

    /**
     * What the step plays on: the actor's tracks, the actor as drawn and the landscape's sounds.
     */
    protected val script = Target()

    inner class Target {
        private val actor: SpineLandscapeActor
            get() = performer as SpineLandscapeActor

        val spine = Tracks()

        val view: LandscapeActor
            get() = actor

        val sound: SoundLibrary
            get() = SoundLibrary(actor.landscape.renderer.ticker)

        inner class Tracks {
            /**
             * Sets [animation] on [track]; null when the skeleton has no such clip.
             */
            fun setAnimation(track: Int, animation: TrackAnimation): SpineTrackEntry? {
                if (!actor.spine.state.hasAnimation(animation.animName)) return null
                val entry = actor.setAnimation(track, animation.animName, animation.loop)
                entry.timeScale = animation.scale
                entries[track] = entry
                return entry
            }
        }
    }

    /**
     * The name the step goes by.
     */
    abstract fun getAnimationName(): String

    /**
     * Sets the clips the step plays.
     */
    abstract fun startAnimation()

    /**
     * Called every frame with the frame time in seconds.
     */
    abstract fun updateAnim(f: Float)

    /**
     * Ends the step once the clip set on [track] has completed or another clip has taken the
     * track; a step that set nothing there ends at once.
     */
    protected fun applyUpdate(track: Int, f: Float) {
        val entry = entries[track]
        val actor = performer as SpineLandscapeActor
        if (entry == null || entry.isComplete || actor.spine.state.getCurrent(track) !== entry) {
            finish()
        }
    }

    override fun start() {
        startAnimation()
        if (entries.isEmpty()) finish()
    }

    override fun update2(dt: Float) {
        updateAnim(dt)
    }

    override fun stepName(): String = "${this::class.simpleName} ${getAnimationName()}"
}
