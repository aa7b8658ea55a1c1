/*
 * Drives one landscape actor whose picture is a Spine skeleton, from loading through animation,
 * movement, attaching other actors and activity bookkeeping. Loading builds a zip path from the
 * landscape directory, loads it locally or downloads it, copies the result into this actor's own
 * SpineObject on the landscape thread, then marks the actor ready once and dispatches loadEvent.
 * Animation calls go through wrappers that mirror each track's entry and clip name in trackEntries
 * and trackAnimations, and the direction, distance and stand helpers read those mirrors. Activity
 * and goingActivity form a small state machine whose changes are batched into single change
 * events, and the colour transform follows landscape light and the actor's depth.
 */
package landscape.spine

import color.concatColorTransforms
import color.createColorTransform
import color.mixColors
import color.tintColorTransform
import base.DirectionUtils
import common.Settings
import gait.GaitConfig
import gait.GaitPose
import geom.Vector2
import log.CrashReporter
import rotation.AngleUtil
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.core.logDebug
import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Node
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.Actor as Script
import hash.NameHash
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.gl.landscape.context.applyColorTransform
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.SpineDownloadForLandscapeTask
import yo.lib.mp.model.landscape.LandscapeInfo
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The primary constructor wraps a SpineObject supplied by the caller; the secondary one builds a
 * fresh, still empty SpineObject from the landscape renderer and spine manager, which loadAsync
 * later fills.
 */
open class SpineLandscapeActor(landscapeView: LandscapeView, spineObject: SpineObject) :
    LandscapeActor(landscapeView, spineObject) {

    constructor(landscapeView: LandscapeView) : this(
        landscapeView,
        SpineObject(landscapeView.renderer, landscapeView.landscape.spineManager)
    )

    /**
     * The same object the base class receives as content, kept under a typed name so skeleton,
     * state and bone calls need no casts.
     */
    val spine: SpineObject = spineObject
    /**
     * Dispatched once, at the end of the first successful load; startLoading also hangs later
     * callers' onLoaded on it.
     */
    val loadEvent = Signal()
    private val changeEvent = Signal()
    /**
     * Name of the zip, without extension, that startLoading looks for under the landscape
     * directory path.
     */
    var assetName = ""
    var atlasName = ""
    var atlasPaths = arrayOf<String>()
    var texturePath: String? = null
    private var boundsAnimation: String? = null
    var defaultSkin: String? = null

    /**
     * Only the value 1 turns on isFlipX, so the default of 2 and any other value leave the actor
     * unmirrored; it also feeds the sign product in attachActorToSlot.
     */
    var flipState = 2
        set(value) {
            if (field == value) return
            field = value
            isFlipX = value == 1
        }

    var colorTransformEnabled = true
    /**
     * Keyed by the attached actor's name; an entry whose obj is null is still pending and is
     * retried by applyAttachments.
     */
    val attachments = HashMap<String, Attachment>()
    private var parentActor: SpineLandscapeActor? = null
    var offsetX = 0f
    var offsetY = 0f
    private var baseAnimation = "walk"
    private var defaultScale = 1f
    var defaultConfig = GaitConfig()
    var location: SpineLocation? = null
    var configOverride: GaitConfig? = null
    /**
     * Returned by getTrackCount, while the mirror arrays hold five slots, so subclasses can raise
     * the count up to five without resizing them.
     */
    private val trackCount = 2

    /**
     * Lazy, so the light state is read from the landscape context at first use and that same
     * object is then kept for later colour updates.
     */
    val actorContext by lazy { landscape.context.lightState }

    /**
     * The walk, run, turn, step and side distances are base lengths in unscaled units; the
     * movement helpers multiply them by scaleFactor and, for steps, by Settings.speed.
     */
    private var walkDistance = 100f
    private var runDistance = 200f
    private var turnDistance = 50f
    private var stepDistance = 35f
    private var sideDistance = 20f
    /**
     * NaN until setDiagonal runs, so getDirectionVector returns NaN components for diagonal angles
     * before that call.
     */
    private var diagonal = Float.NaN
    private var diagonalOffset = Float.NaN // sqrt(diagonal^2 / 2), set by setDiagonal

    var activityOverrides: Map<*, *> = emptyMap<Any, Any>()

    var runConfig = GaitConfig().apply {
        name = "run"
        speed = 1f
    }

    var rotationMode = RotationMode.BY_DIRECTION

    /**
     * Per-track mirror of the entries this actor set, indexed by track number; clearAllTracks
     * nulls every slot, and mainTrack reads slot 0.
     */
    val trackEntries = arrayOfNulls<SpineTrackEntry>(5)
    /**
     * Clip name last requested on each track; getStandDirection reads slot 0 to work out which way
     * the actor faces.
     */
    val trackAnimations = arrayOf("", "", "", "", "")

    /**
     * NaN means no tint, and updateColorTransform then uses the plain landscape light; any number
     * mixes tintColor into the light colour by that amount.
     */
    private var tintAmount = Float.NaN
    private var tintColor = 0xFFFFFF
    /**
     * Depth at which the colour transform was last recomputed from worldZ; see the worldZ setter.
     */
    private var lastWorldZ = 0f
    private val boneDirectionsCache: Map<*, *> = emptyMap<Any, Any>()

    private var directionCode = 0
    private var loadTask: Task? = null
    private var displayNode: Node? = null
    private var pivotHighlight = false
    private var skin: String? = null
    private var transformed = false
    /**
     * Optional override for getAnimationDistance; a NaN result falls back to the built-in table.
     */
    private var progressFunction: ((String, Float) -> Float)? = null

    var isLoaded = false
        private set
    var isDebug = false
        private set
    var isStanding = false
    var turnAnimation = false
        private set
    var fortyFiveAnimation = false
        private set

    /** True while the actor is deactivated, see [activate] and [deactivate]. */
    var parked = false

    /**
     * Logs only the change to hidden; setting the same value again does nothing.
     */
    var isShown = false
        set(value) {
            if (field != value) {
                field = value
                if (!value) {
                    logDebug("hidden")
                }
            }
        }

    // Depth of nested activity updates; change events are dispatched only at depth 0
    private var nestingDepth = 0

    /**
     * Order matters: if the value equals goingActivity, goingActivity is first cleared without an
     * event, so promoting a pending activity never trips the overwrite check on goingActivity.
     * Replacing one non-null activity with another throws; passing through null is required.
     * Example: activity "a" then "b" throws, while "a", null, "b" works.
     */
    var activity: String? = null
        set(value) {
            if (goingActivity == value) {
                runNestedGuard { goingActivity = null }
            }
            if (field == value) return
            logDebug("activity=" + value + " for " + name)
            if (value != null && field != null) {
                throw IllegalStateException("Unexpected activity overwrite, field=" + field + ", value=" + value + " for " + name)
            }
            field = value
            dispatchActivityChange()
        }

    /**
     * Same rule as activity: null to a value or back is allowed, a direct switch between two
     * non-null values throws, and an unchanged value returns before any log or event.
     */
    var goingActivity: String? = null
        set(value) {
            if (field == value) return
            logDebug("goingActivity=" + value + " for " + name)
            if (value != null && field != null) {
                throw IllegalStateException("Unexpected goingActivity overwrite, field=" + field + ", value=" + value + " for " + name)
            }
            field = value
            dispatchActivityChange()
        }

    private var activityFinished = false

    /**
     * Set by requestRelease and cleared by fireRelease; deactivate fires a pending release before
     * hiding the actor.
     */
    var releasePending = false
        private set
    private var releaseCallback: (() -> Unit)? = null

    init {
        isInteractive = true
        toDisposeOnExit = false
        // Read-only view of bounds divided by the current scale, so hit testing sees unscaled
        // coordinates that follow bounds live; for example bounds.x 10 at scale 2 reads as 5. Any
        // assignment throws.
        hitRect = object : Rectangle() {
            override var x: Float
                get() = bounds.x / scale
                set(value) {
                    throw IllegalStateException("Read only")
                }

            override var y: Float
                get() = bounds.y / scale
                set(value) {
                    throw IllegalStateException("Read only")
                }

            override var width: Float
                get() = bounds.width / scale
                set(value) {
                    throw IllegalStateException("Read only")
                }

            override var height: Float
                get() = bounds.height / scale
                set(value) {
                    throw IllegalStateException("Read only")
                }
        }
        // Keeps hit testing in step with every bounds change, including the copy made after a
        // load.
        bounds.onChange.add { doAfterHitRectChange() }
    }

    /**
     * Takes a DisplayObject so applyAttachments can pass any child, but fails a check unless it is
     * a SpineLandscapeActor. Loaded means the texture has finished; from that point the skeleton
     * must also report loaded, or the second check fails.
     */
    private fun isSkeletonLoaded(e: DisplayObject): Boolean {
        check(e is SpineLandscapeActor)
        val skeleton = e.spine
        val texture = skeleton.texture
        if (texture != null && texture.isLoaded) {
            check(skeleton.isLoaded)
            return true
        }
        return false
    }

    protected open fun onLandscapeSet(landscapeInfo: LandscapeInfo) {
    }

    /**
     * Called once from finishLoading after the actor is marked loaded; the default forwards to
     * onInit so subclasses can hook either step.
     */
    protected open fun onReady() {
        onInit()
    }

    protected open fun onInit() {
    }

    protected open fun onStart() {
    }

    protected open fun onShown() {
    }

    // region Load

    fun loadAsync(runScript: ((SpineLandscapeActor) -> Unit)? = null): Task? {
        if (spine.isLoaded) {
            runScript?.invoke(this)
            return null
        }
        return startLoading { finishLoading(runScript) }
    }

    private fun finishLoading(runScript: ((SpineLandscapeActor) -> Unit)?) {
        // A load that completes after dispose is dropped before any setup runs.
        if (isDisposed) return
        // Setup runs only for the first completion: later callers, who join through loadEvent,
        // skip straight to their own script.
        if (!isLoaded) {
            onLandscapeSet(landscape.info)
            // A missing stage is reported with disposal and parent state recorded in the crash
            // reporter before the exception, so the report shows how the actor got here.
            if (landscape.stage == null) {
                CrashReporter.putBoolean("isDisposed", isDisposed)
                CrashReporter.putBoolean("hasParent", parent != null)
                throw IllegalStateException("landscape.stage missing")
            }
            ticker = landscape.renderer.ticker
            // The freshly loaded actor stays hidden until activate makes it visible.
            isVisible = false
            isLoaded = true
            onReady()
            loadEvent.dispatch(this)
        }
        runScript?.invoke(this)
    }

    /**
     * A second call reuses the existing task. Its onLoaded runs when the first call's load has
     * copied the skeleton in and made the actor ready, and never after a failed load.
     */
    private fun startLoading(onLoaded: () -> Unit): Task {
        // Requires a live landscape and the renderer's thread, since loadTask and loadEvent are
        // touched here without locks.
        require(!landscape.isDisposed)
        landscape.renderer.threadController.checkThread()
        val task = loadTask
        if (task != null) {
            // Joins the running load rather than starting a second download of the same zip.
            loadEvent.add { onLoaded() }
            return task
        }
        val path = landscape.dirPath + "/" + assetName + ".zip"
        val isAsset = path.startsWith("assets://")
        val newTask: Task
        if (isAsset) {
            val spineTask = SpineLoadTask(landscape.renderer, landscape.spineManager, path, atlasName, atlasPaths)
            newTask = spineTask
            val texturePath = texturePath
            if (texturePath != null) {
                spineTask.texturePath = texturePath
            }
        } else {
            newTask = SpineDownloadForLandscapeTask(landscape, atlasName, atlasPaths, path, 0)
        }
        // The finish callback is set before start so a task that ends quickly still reports back;
        // loadTask is kept so dispose can cancel it.
        newTask.onFinishCallbackFun = { onLoadFinish(newTask, isAsset, onLoaded) }
        newTask.start()
        loadTask = newTask
        return newTask
    }

    private fun onLoadFinish(task: Task, isAsset: Boolean, onLoaded: () -> Unit) {
        // A cancelled or failed task, or one without an object, ends here without calling
        // onLoaded, so neither loadEvent nor the waiting scripts fire.
        if (!task.isCancelled && task.isSuccess) {
            val obj = if (isAsset) {
                (task as SpineLoadTask).obj
            } else {
                (task as SpineDownloadForLandscapeTask).obj
            }
            if (obj != null) {
                // The copy is posted to the landscape thread controller rather than applied inside
                // the task callback.
                landscape.threadController.post { applyLoadedObject(obj, onLoaded) }
            }
        }
    }

    private fun applyLoadedObject(obj: SpineObject, onLoaded: () -> Unit) {
        if (isDisposed) return
        // The loaded skeleton is copied into the existing SpineObject, so the object already
        // handed to the base class as content stays the one drawn.
        spine.copyFrom(obj)
        spine.scale = 1.0001f
        spine.isPlaying = true
        // Bounds are measured only after the copy, since computeBounds needs the loaded skeleton;
        // the bounds change then also refreshes hitRect.
        bounds.copyFrom(computeBounds())
        onLoaded()
    }

    /**
     * The disposal check is repeated because the load may finish after the actor was disposed.
     */
    fun runScriptWhenLoaded(script: Script, onFinish: ((Script) -> Unit)? = null) {
        loadAsync {
            if (!isDisposed) {
                runScript(script, onFinish)
            }
        }
    }

    // endregion Load

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        // Only deltas that mark everything or light changed cause a colour recomputation; other
        // context changes are ignored.
        val delta = e?.delta as LandscapeContextDelta
        if (!delta.all && !delta.light) return
        updateColorTransform()
    }

    private fun onShowActorPivotsChange(value: Boolean) {
        updatePivotAttachment()
    }

    override var worldZ: Float
        get() = super.worldZ
        set(value) {
            // The colour is recomputed only after worldZ moves more than 50 from the depth last
            // used. Example: lastWorldZ 0, set 30 does nothing, set 60 recomputes and stores 60.
            if (value == super.worldZ) return
            super.worldZ = value
            if (abs(lastWorldZ - value) > 50f) {
                lastWorldZ = value
                updateColorTransform()
            }
        }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            // Becoming visible while on stage refreshes the colour, because changes made while
            // hidden may have left the transform out of date.
            if (super.isVisible != value) {
                super.isVisible = value
                if (value && stage != null) {
                    updateColorTransform()
                }
            }
        }

    override fun dispose() {
        super.dispose()
        // Cancels any running load after the base dispose; a finish that still arrives is also
        // stopped by the isDisposed checks in applyLoadedObject and finishLoading.
        loadTask?.cancel()
        loadTask = null
    }

    override fun doAdded() {
        super.doAdded()
        spine.isPlaying = isPlay
        // Function references are used for both add and remove, so doRemoved can unsubscribe the
        // same listeners; bound references to the same function on the same receiver compare
        // equal.
        landscapeView.context.onChange.add(::onLandscapeContextChange)
        updateColorTransform()
        Settings.showActorPivots.add(::onShowActorPivotsChange)
    }

    override fun doPlayChange(play: Boolean) {
        // Playback is only forwarded while the content is a SpineObject.
        if (content !is SpineObject) return
        spine.isPlaying = isPlay
    }

    override fun doRemoved() {
        super.doRemoved()
        landscapeView.context.onChange.remove(::onLandscapeContextChange)
        Settings.showActorPivots.remove(::onShowActorPivotsChange)
    }

    fun getDisplayNode(): Node? {
        return displayNode
    }

    fun setDisplayNode(value: Node?) {
        displayNode = value
    }

    fun getTintAmount(): Float {
        return tintAmount
    }

    fun setTintAmount(amount: Float) {
        if (this.tintAmount == amount) return
        this.tintAmount = amount
        updateColorTransform()
    }

    /**
     * Brightness is worldZ over the camera far clipping distance, for example 500 over 1000 gives
     * 0.5. Without a tint the landscape context fills the transform directly. With a tint the
     * transform is first tinted by the light colour mixed toward tintColor by tintAmount, then a
     * separate light transform at that brightness is concatenated into it. The result is pushed to
     * the content at the end.
     */
    open fun updateColorTransform() {
        if (!colorTransformEnabled) return

        val brightness = worldZ / landscapeView.camera.farClipping
        val transform = content.requestColorTransform()
        if (!tintAmount.isNaN()) {
            val light = createColorTransform()
            tintColorTransform(transform, mixColors(actorContext.color, tintColor, tintAmount))
            context.applyColorTransform(light, brightness, "light")
            concatColorTransforms(transform, light, transform)
        } else {
            landscapeView.context.applyColorTransform(transform, brightness)
        }
        content.applyColorTransform()
    }

    fun isLightOn(): Boolean {
        return actorContext.isOn
    }

    fun isDark(): Boolean {
        // True once the sun's elevation in the landscape's astro model is below -6.
        return landscape.context.astro.sun.position.elevation < -6.0
    }

    enum class Inertia {
        INERTIA,
        NO_INERTIA
    }

    enum class RotationMode {
        BY_DIRECTION,
        BY_ANIMATION
    }

    /**
     * Reading and writing the base animation through this property changes only the field; track
     * entries already playing are not touched.
     */
    var baseAnimationName: String
        get() {
            return baseAnimation
        }
        set(value) {
            if (baseAnimation == value) return
            baseAnimation = value
        }

    open fun getBaseAnimation(): String {
        return baseAnimation
    }

    /**
     * Throws with actor name, the slot 0 clip name and disposal state recorded when track 0 has no
     * entry, as happens after clearAllTracks or stopAnimation(0).
     */
    val mainTrack: SpineTrackEntry
        get() {
            val entry = trackEntries[0]
            if (entry != null) return entry
            CrashReporter.putString("actor.name", name)
            CrashReporter.putString("animName[0]", trackAnimations[0])
            CrashReporter.putBoolean("isDisposed", isDisposed)
            throw IllegalStateException("animTrack[0] is null")
        }

    open fun getPreloadAnimationNames(): Set<String> {
        // Each call builds ten names per prefix; "stand" and "rotation/0" are shared, so the union
        // holds 18 names.
        return AnimationNames.getAnimationNames("walk") + AnimationNames.getAnimationNames("run")
    }

    open fun getTrackCount(): Int {
        return trackCount
    }

    // region Hiding

    fun activate() {
        val obj = spine
        obj.isPlaying = true
        obj.useCulling = true
        // Drops every post-update listener left by earlier use, since the same actor is reused
        // after deactivate.
        obj.onPostUpdate.removeAll()
        clearAllTracks()
        updateColorTransform()
        vx = 0f
        isVisible = true
        onStart()
        isShown = true
        parked = false
        updateAnimationFlags()
        resetDirectionCode()
        updatePivotAttachment()
        onShown()
    }

    /**
     * A pending release is fired before hiding, so its callback still sees the actor as shown; the
     * activity state is then cleared with one change event.
     */
    open fun deactivate() {
        if (this.releasePending) {
            this.fireRelease()
        }
        isVisible = false
        isShown = false
        parked = true
        // NaN marks pseudoZ as unset while the actor is parked.
        pseudoZ = Float.NaN
        resetActivity()
    }

    fun stopScriptAndReset() {
        script?.cancel()
        deactivate()
    }

    // endregion Hiding

    // region Size

    open fun computeBounds(): Rectangle {
        val skeleton = spine.skeleton
        val skin = skeleton.skin
        var haveDefaultSkin = false
        val defaultSkin = this.defaultSkin
        // When the skeleton reports an empty skin name and defaultSkin is set, that skin is
        // applied only for the measurement and the empty skin is put back afterwards.
        if (skin == "" && defaultSkin != null) {
            skeleton.skin = defaultSkin
            haveDefaultSkin = true
        }
        val bounds: Rectangle
        // With a bounds animation, track 0 is posed with it, measured, and then cleared and
        // returned to the setup pose, so measuring leaves no animation running.
        if (boundsAnimation != null) {
            val state = spine.state
            state.setAnimation(0, checkNotNull(boundsAnimation), true)
            spine.update(0.0f)
            bounds = spine.getBounds(0)
            spine.state.clearTrack(0)
            spine.state.setEmptyAnimations(0.0f)
            spine.skeleton.setToSetupPose()
        } else {
            bounds = spine.getBounds(1)
        }
        if (haveDefaultSkin) {
            spine.skeleton.skin = skin
        }
        // Both branches return the measured rectangle scaled by the actor scale; hitRect divides
        // that scale back out.
        return bounds.scaled(scale)
    }

    fun setBoundsAnimation(animationName: String?) {
        this.boundsAnimation = animationName
    }

    /**
     * Call only after the actor is added to the landscape.
     */
    fun getProjectedScale(): Float {
        val projector = projector
            ?: throw IllegalStateException("Projector must be available. Use the method after the actor is added to Landscape")
        return scale * projector.scale
    }

    // endregion Size

    // region Skin

    fun getSkin(): String? {
        return skin
    }

    fun setSkin(value: String?) {
        if (skin == value) return
        skin = value

        // A null skin is passed to the skeleton as an empty name, and the setup pose reapplies the
        // skin's attachments at once.
        spine.skeleton.skin = value ?: ""
        spine.skeleton.setToSetupPose()

        // The pivot attachment is set again because the setup pose reset the slot attachments.
        updatePivotAttachment()
    }

    protected fun updatePivotAttachment() {
        // Skeletons without a "pivot" slot are left alone; otherwise the red spot shows while
        // either the global setting or this actor's pivotHighlight is on, and is cleared when both
        // are off.
        if (spine.skeleton.hasSlot("pivot")) {
            val highlight = Settings.showActorPivots.value || pivotHighlight
            spine.setAttachment("pivot", if (highlight) "spot_red" else "")
        }
    }

    // endregion Skin

    // region Animation

    fun clearAllTracks() {
        // Clears every animation state track and the local mirrors together, so trackEntries and
        // trackAnimations match the state again afterwards.
        spine.state.clearTracks()
        spine.state.setEmptyAnimations(0f)
        spine.skeleton.setToSetupPose()

        trackAnimations.indices.forEach { i -> trackAnimations[i] = "" }
        trackEntries.indices.forEach { i -> trackEntries[i] = null }
        if (Settings.debug) {
            if (isDebug) {
                logDebug("===  ${name}: clear all tracks")
            }
        }
    }

    /**
     * Records the entry and name in the mirrors, then updates by zero time so the new pose is
     * applied before the next frame.
     */
    fun setAnimation(trackNum: Int = 0, name: String, loop: Boolean = false, queue: Boolean = false): SpineTrackEntry {
        val entry = spine.setAnimation(trackNum, name, loop, queue)
        trackAnimations[trackNum] = name
        trackEntries[trackNum] = entry
        spine.update(0.0f)
        return entry
    }

    fun setAnimation(name: String, loop: Boolean = false, queue: Boolean = false): SpineTrackEntry {
        return setAnimation(0, name, loop, queue)
    }

    fun setAnimationFrame(name: String, frame: Int = 0): SpineTrackEntry {
        return setAnimationFrameOnTrack(0, name, frame)
    }

    fun setAnimationFrameOnTrack(
        trackNum: Int,
        name: String,
        frame: Int
    ): SpineTrackEntry {
        // Starts the clip without looping, applies it, jumps to the frame when one is given, then
        // stops the entry, leaving a frozen pose; frame 0 keeps the first frame.
        val entry = setAnimation(trackNum, name)
        spine.update(0.0f)
        if (frame != 0) {
            entry.frame = frame
        }
        entry.stop()
        return entry
    }

    fun stopAnimation(trackNum: Int, mixDuration: Float = 0f) {
        // Mixes track trackNum to empty over mixDuration and clears its entry mirror; the clip
        // name stays in trackAnimations.
        spine.state.setEmptyAnimation(trackNum, mixDuration)
        trackEntries[trackNum] = null
    }

    open fun onTrackChanged(trackNum: Int, data: TrackData, track: SpineTrackEntry?) {
    }

    /**
     * Queued clips start right after the current one through addAnimation with zero delay;
     * otherwise the track is replaced at once. Each entry runs at Settings.speed with no mixing.
     * onTrackChanged receives the entry that was there before, and the optional listener is tied
     * to this entry only.
     */
    fun playAnimationOnTrack(
        trackNum: Int,
        animName: String,
        loop: Boolean = false,
        queue: Boolean = false,
        listener: (() -> Unit)? = null
    ): SpineTrackEntry {
        val old = trackEntries[trackNum]

        val entry = if (queue) {
            spine.state.addAnimation(trackNum, animName, loop, 0f)
        } else {
            spine.state.setAnimation(trackNum, animName, loop)
        }
        entry.timeScale = Settings.speed
        entry.mixDuration = 0f
        trackEntries[trackNum] = entry
        spine.update(0.0f)
        trackAnimations[trackNum] = animName

        onTrackChanged(trackNum, TrackData(animName, loop), old)
        if (listener != null) {
            // The callback fires on complete events only
            entry.listener = { _, type, _, _ ->
                if (type == SpineAnimationState.COMPLETE) {
                    listener()
                }
            }
        }

        return entry
    }

    fun updateAnimationFlags() {
        // Turn support is any of three walk turn clips; forty-five-degree support is either of two
        // walk 45 clips. Both flags are read again on every activate, since the skeleton may have
        // changed.
        turnAnimation = spine.state.hasAnimation("walk/turn")
                || spine.state.hasAnimation("walk/0_to_45")
                || spine.state.hasAnimation("walk/0_to_45_left")
        fortyFiveAnimation = spine.state.hasAnimation("walk/45") || spine.state.hasAnimation("walk/from_45")
    }

    open fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        return null
    }

    open fun getAnimationDuration(animName: String): Float {
        return 0f
    }

    /**
     * Prefix order: a config override name first, then the location prefix plus its gait config
     * name, with "walk" when that name is null, and finally baseAnimation. Example: location
     * prefix "P" with an unnamed gait config and name "stop" gives "P/walk/stop"; without override
     * or location it gives "walk/stop".
     */
    fun getGaitAnimationName(name: String): String {
        var prefix = configOverride?.name
        if (prefix == null) {
            val location = location
            if (location != null) {
                prefix = location.animationPrefix
                val config = location.gaitConfig
                if (config != null) {
                    val configName = config.name
                    prefix = prefix + "/" + (configName ?: "walk")
                }
            }
        }
        return (prefix ?: baseAnimation) + "/" + name
    }

    fun getAnimationAngle(): String {
        // Returns "0" only for a forty-five-capable actor on the walk base animation; every other
        // case uses "default".
        if (fortyFiveAnimation && baseAnimation == "walk") {
            return "0"
        }
        return "default"
    }

    fun getAnimationAngleName(): String {
        return if (fortyFiveAnimation) AngleUtil.getAngleName(getStandDirection()) else "default"
    }

    // endregion Animation

    // region Direction

    fun getDirectionCode(): Int {
        return this.directionCode
    }

    fun setDirectionCode(value: Int) {
        if (directionCode == value) return
        directionCode = value
    }

    open fun resetDirectionCode() {
        setDirectionCode(0)
    }

    fun getAdjustedDirectionCode(): Int {
        return toDirectionAdjusted(directionCode)
    }

    /**
     * Direction 2 keeps the code unchanged, and any other direction passes it through
     * DirectionUtils.flip; adjustDirection applies the same rule.
     */
    fun toDirectionAdjusted(value: Int): Int {
        if (direction == 2) return value
        return DirectionUtils.flip(value)
    }

    fun adjustDirection(value: Int): Int {
        if (direction == 2) return value
        return DirectionUtils.flip(value)
    }

    fun getDirectionSuffix(): String {
        // The code is adjusted for the facing direction, then mapped by suffixOf; codes without a
        // suffix fall back to "_left".
        val suffix = AnimationNames.suffixOf(if (direction == 2) directionCode else DirectionUtils.flip(directionCode))
        return if (suffix == "") "_left" else suffix
    }

    fun setStand(angle: Int = -1) {
        isStanding = true
        // An explicit angle is brought into 0..359, for example -90 gives 270; the default of -1
        // instead derives the angle from the clip on track 0.
        val standAngle = if (angle != -1) (angle + 360) % 360 else getStandDirection()
        val stand = AngleUtil.getStand(standAngle)
        val standName = stand.first
        // With a location the idle clip is looked up under its prefix; a missing clip falls back
        // to "idle/default", shown as a frozen first frame.
        val animName = location?.let { it.animationPrefix + "/idle/" + standName } ?: ("idle/" + standName)
        direction = stand.second
        setAnimationFrame(if (!spine.state.hasAnimation(animName)) "idle/default" else animName)
    }

    open fun getAngleByAnimation(animation: String, trackTime: Float = 0f, trackDuration: Float = 1f): Int {
        return 0
    }

    fun getAngleByTrack(track: SpineTrackEntry): Int {
        val animationName = track.animationName ?: return 0
        return getAngleByAnimation(animationName, track.trackTime, track.trackDuration)
    }

    fun getDirectionAngle(animName: String): Int {
        // For direction 1 the clip name overrides the base angle: a "/45" clip gives 135, a
        // "/from_45" clip gives 225, and a "/0" clip or a base angle of 0 gives 180. Adding 360
        // before the modulo keeps results in 0..359 for angles down to -360.
        var angle = getAngleByAnimation(animName)
        if (direction == 1) {
            if (animName.contains("/45")) {
                angle = 135
            } else if (animName.contains("/from_45")) {
                angle = 225
            } else if (animName.contains("/0") || angle == 0) {
                angle = 180
            }
        }
        angle += 360
        return angle % 360
    }

    fun getStandDirection(): Int {
        return getDirectionAngle(trackAnimations[0])
    }

    open fun getFrameFraction(direction: Int): Float {
        // Direction 2 after adjustment starts halfway through the clip, all others at the start;
        // for example a 40-frame track gives frame 20 in getFrameForTrack.
        if (toDirectionAdjusted(direction) == 2) return 0.5f
        return 0f
    }

    fun getFrameForTrack(track: SpineTrackEntry, direction: Int): Int {
        return (track.frameCount * getFrameFraction(direction)).toInt()
    }

    // endregion Direction

    // region Movement

    protected open fun getAnimationDistance(name: String, progress: Float): Float {
        // The progress function wins whenever it returns a number. The table is checked in order,
        // so "walk/turn" gives 0 before the walk rule. Walk clips give walkDistance times
        // scaleFactor, for example 100 at factor 1. Run clips give runDistance unscaled. The two
        // rotation clips give abs(progress - 0.5) * 2, for example progress 0.25 gives 0.5.
        val progressFunction = this.progressFunction
        if (progressFunction != null) {
            val result = progressFunction(name, progress)
            if (!result.isNaN()) return result
        }
        return when {
            name.contains("/turn") -> 0f
            name in listOf("$baseAnimation/end", "$baseAnimation/finish", "$baseAnimation/stop", "rotation/0") -> 0f
            name.startsWith("walk") || name.contains("walk/") || name == getBaseAnimation() -> walkDistance * scaleFactor()
            name.startsWith("run") -> runDistance
            name in listOf("rotation/45", "rotation/from_45") -> abs(progress - 0.5f) * 2f
            else -> 0f
        }
    }

    fun getCurrentAnimationDistance(): Float {
        // Progress is track time over track duration on track 0, for example 0.5 over 1.0 gives
        // 0.5; an empty track or an unnamed clip gives 0.
        val track = spine.state.getCurrent(0) ?: return 0f
        return getAnimationDistance(track.animationName ?: return 0f, track.trackTime / track.trackDuration)
    }

    fun setProgressFunction(function: ((String, Float) -> Float)?) {
        progressFunction = function
    }

    fun getActiveAnimationConfig(): GaitConfig? {
        // A run base animation always uses runConfig; otherwise the override, then the location's
        // gait config, then defaultConfig, and since defaultConfig is a non-null field the chain
        // ends at a config.
        if (baseAnimation == "run") {
            return runConfig
        }
        return configOverride ?: location?.gaitConfig ?: defaultConfig
    }

    fun hasGaitStart(): Boolean {
        return getActiveAnimationConfig()?.hasStart == true
    }

    fun hasGaitFinish(): Boolean {
        return getActiveAnimationConfig()?.hasFinish == true
    }

    fun getGaitStartFrame(): Int? {
        return getActiveAnimationConfig()?.startFrame
    }

    fun getGaitStartPose(): GaitPose? {
        return getActiveAnimationConfig()?.startPose
    }

    fun getGaitFinishFrame(): Int? {
        return getActiveAnimationConfig()?.finishFrame
    }

    fun getGaitFinishPose(): GaitPose? {
        return getActiveAnimationConfig()?.finishPose
    }

    fun scaleFactor(): Float {
        val config = getActiveAnimationConfig()
        // A config whose speed is NaN falls back to defaultScale.
        val scaleFactor = config?.speed ?: Float.NaN
        return if (scaleFactor.isNaN()) defaultScale else scaleFactor
    }

    fun setDefaultScale(value: Float) {
        this.defaultScale = value
    }

    fun getStepLength(): Float {
        // The step is stepDistance times the facing sign from DirectionUtils, the gait scale and
        // Settings.speed.
        return stepDistance * DirectionUtils.toSign(direction) * scaleFactor() * Settings.speed
    }

    fun getSpeedForTime(time: Float): Float {
        // Dividing time by Settings.speed cancels the speed already in getStepLength, so the
        // result is stepDistance times sign and gait scale times time over 2; for example 35,
        // factor 1 and time 2 give 35 times the sign.
        val length: Float = time / Settings.speed / 2f
        return getStepLength() * length
    }

    fun getVelocityForDirection(angle: Int, time: Float): Vector2 {
        // Settings.speed cancels the same way here, since getDirectionVector already multiplies by
        // it.
        val length: Float = time / Settings.speed / 2f
        return getDirectionVector(angle).scale(length)
    }

    fun getDirectionVector(angle: Int): Vector2 {
        // Angles 0 and 180 use the step length times zScale on x, 90 and 270 use sideDistance on
        // y. Any other angle must be 45 more than a multiple of 90, or the check fails, and uses
        // diagonalOffset on both axes. The vector is then rotated by the angle and scaled by the
        // gait factor and Settings.speed.
        val vector = when (angle) {
            0, 180 -> Vector2(stepDistance * zScale, 0f)
            90, 270 -> Vector2(0f, sideDistance)
            else -> {
                val diagonalAngle = angle - 45
                check(diagonalAngle % 90 == 0 && diagonalAngle / 90 <= 3)
                Vector2(diagonalOffset, diagonalOffset)
            }
        }
        return vector.rotate(AngleUtil.toRadians(angle)).scale(scaleFactor()).scale(Settings.speed)
    }

    open fun getForwardVector(): Vector2 {
        return Vector2(DirectionUtils.toSign(direction), 0f)
    }

    fun setRunDistance(d: Float) {
        runDistance = d
    }

    fun getRunDistance(): Float {
        return runDistance
    }

    fun getTurnDistance(): Float {
        return turnDistance
    }

    fun setTurnDistance(distance: Float) {
        turnDistance = distance
    }

    fun getStepDistance(): Float {
        return stepDistance
    }

    fun setStepDistance(distance: Float) {
        stepDistance = distance
    }

    fun getWalkDistance(): Float {
        return walkDistance
    }

    fun setWalkDistance(distance: Float) {
        walkDistance = distance
    }

    fun getSideDistance(): Float {
        return sideDistance
    }

    fun setSideDistance(distance: Float) {
        sideDistance = distance
    }

    fun getDiagonal(): Float {
        return diagonal
    }

    fun setDiagonal(diagonal: Float) {
        if (this.diagonal == diagonal) return

        this.diagonal = diagonal
        // Stores each leg of a 45-degree diagonal of that length; for example a diagonal of 10
        // gives sqrt(50), about 7.07.
        diagonalOffset = sqrt(diagonal.pow(2) / 2)
    }

    // endregion Movement

    // region Bones

    /**
     * Assuming the direction is right
     */
    fun getBonePosition(boneName: String): Vector2 {
        // Scales the skeleton's bone position by the actor scale, without mirroring.
        return spine.getBonePosition(boneName).scale(scale)
    }

    fun getBoneDirection(boneName: String): Vector2 {
        val bonePosition = getBonePosition(boneName)
        // Mirrors x by the facing sign from DirectionUtils, so the position matches the direction
        // the actor faces.
        bonePosition.values[0] = bonePosition.values[0] * DirectionUtils.toSign(direction)
        return bonePosition
    }

    fun getWorldBonePosition(boneName: String): Vector2 {
        // Adds the actor's world XY to the mirrored bone position, giving the bone in world
        // coordinates.
        return getBoneDirection(boneName).add(worldPositionXY)
    }

    // endregion Bones

    // region Attachments

    data class Attachment(
        var slot: String,
        var bone: String,
        val mass: Float,
        val scale: Float,
        val angBias: Float,
        val sx: Float,
        val sy: Float,
        val x: Float,
        val y: Float,
        val mixDuration: Float,
        val discardSlot: Boolean,
        var obj: SpineObject?
    )

    fun attachSkeleton(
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
        actor: SpineLandscapeActor
    ) {
        /**
         * The name keys the attachments map, so attaching a second actor with the same name
         * replaces the first entry.
         */
        val actorName = actor.name as String
        var target: SpineObject? = null
        /**
         * Attaches at once only when the child's texture has loaded; otherwise the entry is stored
         * with a null obj for applyAttachments to finish later.
         */
        if (isSkeletonLoaded(actor)) {
            target = actor.spine
            spine.attachSkeletonToSlot(
                slot,
                bone,
                mass,
                scale,
                angBias,
                sx,
                sy,
                x,
                y,
                mixDuration,
                discardSlot,
                target
            )
        }
        attachments[actorName] = Attachment(
            slot,
            bone,
            mass,
            scale,
            angBias,
            sx,
            sy,
            x,
            y,
            mixDuration,
            discardSlot,
            target
        )
    }

    fun removeSkeletonFromSlot(actorName: String) {
        // Fails the check when no attachment is recorded under that name.
        val attachment = checkNotNull(attachments.remove(actorName))
        spine.removeSkeletonFromSlot(attachment.slot)
    }

    fun attachActor(actor: SpineLandscapeActor, x: Float = 0f, y: Float = 0f) {
        attachActorToSlot(actor, "container", "container", x, y)
    }

    fun attachActorToSlot(
        actor: SpineLandscapeActor,
        slot: String,
        bone: String,
        x: Float = 0f,
        y: Float = 0f
    ) {
        // The child's size relative to this actor, for example screen scales 0.5 and 1 give 0.5;
        // it is multiplied by the DirectionUtils signs of both actors' flipState and direction,
        // which keeps the drawn child oriented when either actor is flipped or turned.
        val kidScale = actor.screenScale / screenScale
        attachSkeleton(
            slot = slot,
            bone = bone,
            mass = 0f,
            scale = DirectionUtils.toSign(this.flipState)
                * DirectionUtils.toSign(this.direction)
                * DirectionUtils.toSign(actor.flipState)
                * DirectionUtils.toSign(actor.direction)
                * kidScale,
            angBias = 0f,
            sx = 0f,
            sy = 0f,
            x = x,
            y = y,
            mixDuration = 0f,
            discardSlot = true,
            actor = actor
        )
        // The child is drawn through this skeleton's slot, so its own display is hidden;
        // parentActor records the link that detachActor and detachFromParent rely on.
        actor.isVisible = false
        actor.parentActor = this
    }

    fun detachActor(actor: SpineLandscapeActor) {
        // Only actors attached through attachActorToSlot can be detached; the slot is cleared and
        // the child drawn on its own again.
        checkNotNull(actor.parentActor)
        val name = actor.name as String
        removeSkeletonFromSlot(name)
        actor.isVisible = true
        actor.parentActor = null
    }

    fun detachFromParent() {
        parentActor?.detachActor(this)
    }

    fun hasParentActor(): Boolean {
        return parentActor != null
    }

    fun hasAttachment(actor: SpineLandscapeActor): Boolean {
        return attachments[actor.name] != null
    }

    fun addPendingAttachment(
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
        actorName: String
    ) {
        attachments[actorName] =
            Attachment(
                slot,
                bone,
                mass,
                scale,
                angBias,
                sx,
                sy,
                x,
                y,
                mixDuration,
                discardSlot,
                null
            )
        // Tries to resolve the new entry at once, in case the named actor is already among the
        // parent's children and loaded.
        applyAttachments()
    }

    // Attaches pending skeletons whose actors are now among the parent's children
    fun applyAttachments() {
        for ((key, value) in attachments) {
            if (value.obj == null) {
                // Requires the parent to be a container; children are matched by the hash of the
                // attachment key against each child's name hash.
                val container = parent as DisplayObjectContainer
                val hash = NameHash.of(key)
                val actor = container.children.firstOrNull { it.nameHash == hash }
                // Children not yet present or still loading keep their entry pending, so a later
                // call can finish them.
                if (actor != null && isSkeletonLoaded(actor)) {
                    check(actor is SpineLandscapeActor)
                    val target = actor.spine
                    spine.attachSkeletonToSlot(
                        value.slot, value.bone, value.mass,
                        value.scale, value.angBias, value.sx, value.sy,
                        value.x, value.y, value.mixDuration, value.discardSlot,
                        target
                    )
                    value.obj = target
                }
            }
        }
    }

    // endregion Attachments

    // region Activity

    protected open fun acceptsActivity(activityId: String): Boolean {
        return false
    }

    fun tryStartActivity(activityId: String): Boolean {
        // The base class accepts nothing. A subclass that accepts must already have set the id as
        // activity or goingActivity without finishing it, or the check fails.
        val acceptsActivity: Boolean = acceptsActivity(activityId)

        if (acceptsActivity) {
            check(isActivityActive(activityId))
        }
        return acceptsActivity
    }

    fun isActivityActive(
        activityId: String
    ): Boolean {
        // Active means the id is current or pending and the activity is not marked finished.
        return (activity == activityId || goingActivity == activityId) && !activityFinished
    }

    fun hasActivity(): Boolean {
        return activity != null || goingActivity != null
    }

    /**
     * Counts nesting so calls inside a batch, including the setters' own guarded clears, do not
     * dispatch until the outer call does.
     */
    private fun runNestedGuard(block: () -> Unit) {
        nestingDepth++
        block()
        nestingDepth--
    }

    private fun dispatchActivityChange() {
        if (nestingDepth == 0) {
            changeEvent.dispatch(this)
        }
    }

    fun setActivityFinished(finished: Boolean) {
        val current = activityFinished
        // Finishing twice without a reset throws; setting false when already false does nothing.
        if (current && finished) {
            throw IllegalStateException("Finishing activity for the second time for " + name)
        }
        if (current == finished) {
            return
        }
        activityFinished = finished
        dispatchActivityChange()
    }

    fun enterGoingActivity() {
        // Requires a pending activity. Setting activity to it also clears goingActivity inside the
        // activity setter, and the guard folds both changes into the single dispatch after the
        // block.
        check(!isDisposed)
        // An already promoted activity returns early without an event.
        val pending = goingActivity ?: error("goingActivity is null on enter for " + name)
        if (activity == pending) return
        logDebug("enterGoingActivity() value=" + goingActivity + " for " + name)
        runNestedGuard {
            activity = goingActivity
            goingActivity = null
        }
        dispatchActivityChange()
    }

    fun resetActivity() {
        // Returns without an event when nothing is set; otherwise the three fields are cleared
        // under the guard and one event follows.
        if (activity == null && goingActivity == null && !activityFinished) return
        logDebug("resetActivity() for " + name)
        runNestedGuard {
            activity = null
            goingActivity = null
            setActivityFinished(false)
        }
        dispatchActivityChange()
    }

    fun finishActivity() {
        // Without a current or pending activity this is a no-op; otherwise a second finish before
        // resetActivity throws.
        if (activity == null && goingActivity == null) return
        setActivityFinished(true)
    }

    fun requestRelease(
        releaseCallback: () -> Unit
    ) {
        // Only one release may be pending at a time.
        check(!releasePending)
        this.releaseCallback = releaseCallback
        releasePending = true
    }

    fun fireRelease() {
        check(this.releasePending)
        // The pending flag is cleared before the callback runs, so the callback can request a new
        // release.
        this.releasePending = false
        val callback = this.releaseCallback
        callback?.invoke()
        this.releaseCallback = null
    }

    // endregion Activity

    fun requireLocation(): SpineLocation {
        // Fails the check when no location is set.
        return checkNotNull(location)
    }

    fun getTransformFlag(): Boolean {
        return transformed
    }

    fun setTransformFlag(value: Boolean) {
        transformed = value
    }

    companion object AnimationNames {
        /**
         * Builds the clip names that are the same for any gait prefix, plus "stand" and
         * "rotation/0", which carry no prefix.
         */
        private fun getAnimationNames(s: String): Set<String> {
            return setOf(
                "$s/turn",
                "$s/start",
                "$s/stop",
                "$s/end",
                "$s/finish",
                "$s/stay",
                "stand",
                "$s/default",
                "$s/0",
                "rotation/0"
            )
        }

        /**
         * The angle [actor] gives clip [animation] (0 for a clip without one).
         */
        fun getAngleByAnimationWithDefaults(actor: SpineLandscapeActor, animation: String): Int {
            return actor.getAngleByAnimation(animation)
        }

        /**
         * 1 maps to "_left", 2 to "_right", and every other value to no suffix, which
         * getDirectionSuffix turns into "_left".
         */
        fun suffixOf(direction: Int): String {
            return when (direction) {
                1 -> {
                    "_left"
                }

                2 -> {
                    "_right"
                }

                else -> {
                    ""
                }
            }
        }
    }
}
