package app.core

import landscape.spine.SpineLandscapeActor
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Drives the skeleton of one landscape actor for a scene: plays clips on it (keeping the actor's
 * track mirrors) and colours it. The actor is looked up each time ([getTarget]), so a controller
 * can be made before its actor exists; without an actor the calls do nothing and return null.
 */
open class SpineController(private val target: () -> SpineLandscapeActor? = { null }) {
    /**
     * The actor whose skeleton is driven, or null when there is none (yet).
     */
    protected open fun getTarget(): SpineLandscapeActor? = target()

    /**
     * The nav node the controlled skeleton stands at, -1 when it is not tied to one.
     */
    open fun getPlaceId(): Int = -1

    /**
     * Plays [name] on [track] ([queue]: after the current clip); null when there is no actor or
     * its skeleton has no such clip.
     */
    fun setAnimation(track: Int, name: String, loop: Boolean, queue: Boolean): SpineTrackEntry? {
        val actor = getTarget() ?: return null
        if (!actor.spine.state.hasAnimation(name)) return null
        return actor.setAnimation(track, name, loop, queue)
    }

    fun setSlotColorTransform(slot: String, ct: FloatArray, recursive: Boolean = false) {
        getTarget()?.spine?.setSlotColorTransform(slot, ct, recursive)
    }

    fun setUseCulling(value: Boolean) {
        getTarget()?.spine?.setUseCulling(value)
    }

    /**
     * The colour transform of the skeleton, created if it has none; changes to it are shown
     * after [applyColorTransform].
     */
    fun requestColorTransform(): FloatArray = requireTarget().spine.requestColorTransform()

    fun setColorTransform(ct: FloatArray?) {
        requireTarget().spine.setColorTransform(ct)
    }

    fun applyColorTransform() {
        requireTarget().spine.applyColorTransform()
    }

    private fun requireTarget(): SpineLandscapeActor {
        return checkNotNull(getTarget()) { "${this::class.simpleName} has no actor" }
    }
}
