// Stand-in for the landscape host's Spine object: a skeleton with animation tracks (nothing drawn).
package rs.lib.mp.spine

import geom.Vector2
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Renderer
import kotlin.math.max

/**
 * A Spine skeleton. While [isPlaying] and not disposed, the [renderer]'s frame loop calls
 * [update] every step, which advances [state] and then dispatches [onPostUpdate]. It is loaded
 * (has a skeleton) once a [SpineLoadTask] built it or [copyFrom] copied one in.
 */
open class SpineObject(val renderer: Renderer, val spineManager: SpineManager?) : DisplayObject() {
    var skeletonData: SpineSkeletonData? = null
        private set

    val skeleton = Skeleton(this)
    val state = SpineAnimationState(this)
    val stateData = SpineAnimationData()
    val onPostUpdate = Signal<SpineObject>()

    var isPlaying = false

    var texture: SpineTexture? = null
        private set

    var useCulling = true

    internal var defaultMix = 0f
        private set

    val isLoaded: Boolean
        get() = skeletonData != null

    /** The hash of the skeleton name, 0 while nothing is loaded. */
    val skelHash: Int
        get() = skeletonData?.name?.hashCode() ?: 0

    private val handle = nextHandle++
    private val attachmentNames = HashMap<String, String>()
    private val attachmentColors = HashMap<String, Int>()
    private val slotColorTransforms = HashMap<String, FloatArray>()
    private val slotSkeletons = HashMap<String, SpineObject>()

    init {
        renderer.registerSpine(this)
    }

    @JvmName("setPlayingFn")
    fun setPlaying(value: Boolean) {
        isPlaying = value
    }

    @JvmName("isLoadedFn")
    fun isLoaded(): Boolean = isLoaded

    @JvmName("getStateFn")
    fun getState(): SpineAnimationState = state

    @JvmName("getSkeletonFn")
    fun getSkeleton(): Skeleton = skeleton

    @JvmName("getStateDataFn")
    fun getStateData(): SpineAnimationData = stateData

    @JvmName("setUseCullingFn")
    fun setUseCulling(value: Boolean) {
        useCulling = value
    }

    fun setDefaultMix(mix: Float) {
        defaultMix = mix
    }

    fun getHandle(): Long = handle

    /** Advances the tracks by [dt] seconds; update(0) only delivers pending listener events. */
    fun update(dt: Float) {
        if (isDisposed) return
        state.update(dt)
        onPostUpdate.dispatch(this)
    }

    /** queue = true queues the animation with delay 0, i.e. after the current entry completes. */
    fun setAnimation(track: Int, name: String, loop: Boolean, queue: Boolean): SpineTrackEntry {
        return if (queue) {
            state.addAnimation(track, name, loop, 0f)
        } else {
            state.setAnimation(track, name, loop)
        }
    }

    /** Copies the skeleton data, the animation table and the texture of [other]. */
    fun copyFrom(other: SpineObject) {
        skeletonData = other.skeletonData
        texture = other.texture
        stateData.copyFrom(other.stateData)
        skeleton.skin = other.skeleton.skin
    }

    /** There is no geometry: a fixed 100 × 150 box standing on the origin, for any mode. */
    fun getBounds(mode: Int): Rectangle {
        return Rectangle(-50f, -150f, 100f, 150f)
    }

    /** There are no bones: every bone sits at the origin. */
    fun getBonePosition(bone: String): Vector2 {
        return Vector2(0f, 0f)
    }

    fun setAttachment(slot: String, name: String) {
        attachmentNames[slot] = name
    }

    fun setAttachmentColor(slot: String, color: Int) {
        attachmentColors[slot] = color
    }

    fun setSlotColorTransform(slot: String, ct: FloatArray, recursive: Boolean = false) {
        slotColorTransforms[slot] = ct.copyOf()
    }

    fun attachSkeletonToSlot(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        obj: SpineObject
    ) {
        if (slotSkeletons.put(slot, obj) !== obj) rs.core.log("${parent?.name}: slot $slot holds ${obj.parent?.name}")
    }

    fun removeSkeletonFromSlot(slot: String) {
        slotSkeletons.remove(slot)
    }

    override fun dispose() {
        if (isDisposed) return
        super.dispose()
        state.hostReset()
        onPostUpdate.removeAll()
        renderer.unregisterSpine(this)
    }

    internal fun hostLoad(data: SpineSkeletonData) {
        skeletonData = data
        texture = SpineTexture()
    }

    /**
     * The length of [animation]: the default length, stretched to include the last event added
     * for it.
     */
    internal fun animationDuration(animation: String): Float {
        val lastEvent = stateData.eventsFor(animation).maxOfOrNull { it.time } ?: 0f
        val withEvents = if (lastEvent > 0f) lastEvent + 1f / SpineTrackEntry.FPS else 0f
        return max(SpineSkeletonRegistry.defaultDuration, withEvents)
    }

    companion object {
        private var nextHandle = 1L
    }
}
