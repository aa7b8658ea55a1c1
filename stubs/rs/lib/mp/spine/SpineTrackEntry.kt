// Stand-in for the landscape host's Spine track entry: one animation played on one track.
package rs.lib.mp.spine

import kotlin.math.min

/**
 * The track time advances by dt × [timeScale] while the entry is current and not stopped. A
 * looping entry wraps and completes (listener type 3) at the end of every loop; a non-looping one
 * completes once and then holds its last pose while its track time keeps counting. Frames are
 * 1/30 s.
 */
class SpineTrackEntry internal constructor(
    internal val state: SpineAnimationState,
    val trackIndex: Int,
    name: String,
    loop: Boolean,
    internal val duration: Float
) {
    val animationName: String? = name
    var loop: Boolean = loop
    var trackTime: Float = 0f
    var timeScale: Float = 1f
    var mixDuration: Float = 0f
    var alpha: Float = 1f
    var listener: ((SpineAnimationState, Int, SpineTrackEntry, String) -> Unit)? = null

    /** Time held back before the track time starts to move (an entry added to an empty track). */
    internal var holdDelay = 0f

    /** For a queued entry: the previous entry's track time at which this one becomes current. */
    internal var startAt = 0f
    internal var isStopped = false
    internal var isEnded = false
    private val completeCallbacks = ArrayList<() -> Any?>()

    val trackDuration: Float
        get() = duration

    val frameCount: Int
        get() = Math.round(duration * FPS)

    /** Reading gives the current frame; writing sets the track time to frame / 30. */
    var frame: Int
        get() = getCurrentFrame()
        set(value) {
            trackTime = value / FPS
        }

    val isComplete: Boolean
        get() = trackTime + SpineAnimationState.EPSILON >= duration

    /** The time within the animation: wrapped for a looping entry, clamped for a non-looping one. */
    val animationTime: Float
        get() = if (loop) {
            if (duration > 0f) trackTime % duration else 0f
        } else {
            min(trackTime, duration)
        }

    @JvmName("getAnimationNameFn")
    fun getAnimationName(): String? = animationName

    @JvmName("getTrackTimeFn")
    fun getTrackTime(): Float = trackTime

    @JvmName("setTrackTimeFn")
    fun setTrackTime(value: Float) {
        trackTime = value
    }

    @JvmName("getTrackDurationFn")
    fun getTrackDuration(): Float = trackDuration

    @JvmName("getTimeScaleFn")
    fun getTimeScale(): Float = timeScale

    @JvmName("setTimeScaleFn")
    fun setTimeScale(value: Float) {
        timeScale = value
    }

    @JvmName("setFrameFn")
    fun setFrame(value: Int) {
        frame = value
    }

    fun getCurrentFrame(): Int {
        return (animationTime * FPS + 1e-3f).toInt()
    }

    @JvmName("getFrameCountFn")
    fun getFrameCount(): Int = frameCount

    @JvmName("setAlphaFn")
    fun setAlpha(value: Float) {
        alpha = value
    }

    @JvmName("setLoopFn")
    fun setLoop(value: Boolean) {
        loop = value
    }

    @JvmName("isCompleteFn")
    fun isComplete(): Boolean = isComplete

    /** True while the entry is on its track (current or queued), not stopped and not finished. */
    fun isPlaying(): Boolean {
        return !isStopped && !isEnded && (loop || !isComplete)
    }

    /** Freezes the track on this entry: its time stops and its pose holds. */
    fun stop() {
        isStopped = true
    }

    @JvmName("setListenerFn")
    fun setListener(value: ((SpineAnimationState, Int, SpineTrackEntry, String) -> Unit)?) {
        listener = value
    }

    /** Drops the listener; the entry's events are no longer reported. */
    fun removeListener() {
        listener = null
    }

    /** Runs [callback] once, at this entry's next complete event (after the listener). */
    fun runOnComplete(callback: () -> Any?) {
        completeCallbacks.add(callback)
    }

    internal fun fireCompleteCallbacks() {
        if (completeCallbacks.isEmpty()) return
        val callbacks = completeCallbacks.toList()
        completeCallbacks.clear()
        for (callback in callbacks) {
            callback()
        }
    }

    override fun toString(): String {
        return "SpineTrackEntry(track=$trackIndex, animation=$animationName, loop=$loop, trackTime=$trackTime)"
    }

    companion object {
        const val FPS = 30f
    }
}
