// Stand-in for the landscape host's Landscape: the object a landscape plug-in is loaded into.
package yo.lib.mp.gl.landscape.core

import core.Platform
import landscape.Arena
import rs.core.event.DeltaEvent
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.lib.mp.gl.actor.Projector
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.ThreadController
import rs.lib.mp.spine.SpineManager
import scenery.ArtContainer
import scenery.LandscapePart
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/**
 * A landscape as the host sees it: its renderer (frame loop), Spine manager, context, host model,
 * stage, an optional [Arena] and a list of [LandscapePart] roots.
 *
 * The host drives it in this order: [setArena] / [addPart], [init], [load] (the arena's doLoad
 * task; when it succeeds and the arena auto-attaches, or there is no arena, [attach] follows at
 * once), [attach] otherwise, [appear], [play], frames with `renderer.advance(seconds)`, and at the
 * end [disappear], [detach], [dispose]. [specialEvent] passes a debug action to the arena.
 */
open class Landscape {
    enum class Phase { CREATED, INITIALISED, LOADING, LOAD_FAILED, LOADED, ATTACHED, DISPOSED }

    val renderer = Renderer()
    val spineManager = SpineManager("landscape")
    val context = LandscapeContext(this)
    val ambientLight = AmbientLight(context)

    val threadController: ThreadController
        get() = renderer.threadController

    /** The info given to [init]. */
    val info: LandscapeInfo
        get() = checkNotNull(infoValue) { "Landscape is not initialised" }

    /** The root of the display tree; set by [init]. */
    var stage: Stage? = null
        private set

    /** "assets://landscape/<last part of the id>", set by [init]. */
    var dirPath: String = "assets://landscape"
        private set

    var isDisposed = false
        private set

    /** True while the landscape plays; the frame loop ticks only then. */
    var isPlay = false
        private set

    var phase = Phase.CREATED
        private set

    /** True between [appear] and [disappear]. */
    var isShownNow = false
        private set

    private val host = LandscapeHost(this)
    private val view = LandscapeView(this)
    private val projector = Projector()
    private val sceneryRoot = ArtContainer()
    private val partList = ArrayList<LandscapePart>()
    private var infoValue: LandscapeInfo? = null
    private var arenaValue: Arena? = null
    private var loadTask: Task? = null
    private var lastVisibleTime = 0L
    private val partsContextListener: (DeltaEvent) -> Unit = { e -> onContextChangeForParts(e) }

    init {
        sceneryRoot.name = "landscape"
        renderer.isPaused = true
    }

    /** The scenery parts added with [addPart]. */
    val parts: List<LandscapePart>
        get() = partList

    @JvmName("getContextFn")
    fun getContext(): LandscapeContext = context

    fun getLandscapeInfo(): LandscapeInfo = info

    fun getLandscapeView(): LandscapeView = view

    fun getProjector(): Projector = projector

    fun getHost(): LandscapeHost = host

    /** The host's preferences of this landscape's id; they outlive this object. */
    fun getPreferences(): LandscapePreferences = LandscapePreferences.of(info.id)

    /** The Spine manager, under the name asset loaders use. */
    fun getAssetManager(): SpineManager = spineManager

    /** The folder of the landscape's archives; the same as [dirPath]. */
    fun getBasePath(): String = dirPath

    /** When the landscape was last hidden ([disappear]), in [Platform] milliseconds; 0 = never. */
    fun getLastVisibleTime(): Long = lastVisibleTime

    open fun getArena(): Arena? = arenaValue

    /** Host side: gives the landscape its arena; only before [init]. */
    fun setArena(arena: Arena) {
        check(phase == Phase.CREATED) { "the arena must be set before init, phase=$phase" }
        check(arenaValue == null) { "the arena is already set" }
        arena.hostBind(this)
        arenaValue = arena
    }

    /** Host side: adds a root scenery part; it is attached with the landscape, or at once if attached. */
    fun addPart(part: LandscapePart) {
        check(phase != Phase.DISPOSED) { "the landscape is disposed" }
        check(part.parent == null && part !in partList) { "part \"${part.path}\" is already in a tree" }
        partList.add(part)
        if (phase == Phase.ATTACHED) {
            part.hostAttach(this, sceneryRoot)
            part.hostUpdate(LandscapeContextDelta(all = true))
            part.hostStart()
        }
    }

    /** Host side: sets the info, creates the stage and the arena container, then the arena's doInit. */
    fun init(info: LandscapeInfo) {
        check(phase == Phase.CREATED) { "init twice, phase=$phase" }
        infoValue = info
        dirPath = "assets://landscape/" + info.id.substringAfterLast('.')
        stage = Stage()
        phase = Phase.INITIALISED
        val arena = arenaValue ?: return
        arena.hostCreateContainer()
        arena.doInit()
    }

    /**
     * Host side: runs the arena's doLoad (starting the task if it is not started). When the task
     * succeeds and the arena auto-attaches, or there is no arena, [attach] runs at once.
     */
    fun load(): Task {
        check(phase == Phase.INITIALISED) { "load needs init first, phase=$phase" }
        phase = Phase.LOADING
        val task = arenaValue?.doLoad() ?: CompositeTask()
        loadTask = task
        task.onFinishSignal.add { onLoadFinish(task) }
        if (!task.isStarted && !task.isFinished) {
            task.start()
        }
        if (task.isFinished) {
            onLoadFinish(task)
        }
        return task
    }

    /**
     * Host side: puts the scenery and the arena container on the stage, attaches the parts
     * (parents before children), sends them a full update and doStart, then the arena's
     * doAfterAttach, after which the arena is ready.
     */
    fun attach() {
        check(phase == Phase.LOADED) { "attach needs a finished load, phase=$phase" }
        phase = Phase.ATTACHED
        val s = checkNotNull(stage)
        s.addChild(sceneryRoot)
        val arena = arenaValue
        if (arena != null) {
            s.addChild(arena.getContainer())
            arena.getOverlays().attach()
        }
        for (part in partList) {
            part.hostAttach(this, sceneryRoot)
        }
        context.onChange.add(partsContextListener)
        val all = LandscapeContextDelta(all = true)
        for (part in partList) {
            part.hostUpdate(all)
        }
        for (part in partList) {
            part.hostStart()
        }
        if (arena != null) {
            arena.doAfterAttach()
            arena.isReady = true
        }
    }

    /** Host side: the landscape is shown. */
    fun appear() {
        check(phase == Phase.ATTACHED) { "appear needs attach, phase=$phase" }
        if (isShownNow) return
        isShownNow = true
        arenaValue?.doAppear()
    }

    /** Host side: the landscape is hidden; the time is kept as [getLastVisibleTime]. */
    fun disappear() {
        if (!isShownNow) return
        isShownNow = false
        lastVisibleTime = Platform.currentTimeMs()
        arenaValue?.doDisappear()
    }

    /** Host side: starts or stops playing; the actors on stage get doPlayChange. */
    fun play(value: Boolean) {
        check(phase != Phase.CREATED && phase != Phase.DISPOSED) { "play needs init, phase=$phase" }
        if (isPlay == value) return
        isPlay = value
        renderer.isPaused = !value
        arenaValue?.doPlay(value)
        stage?.let { notifyPlayChange(it) }
    }

    /** Host side: the arena's doDetach, then the arena container and the parts leave the stage. */
    fun detach() {
        check(phase == Phase.ATTACHED) { "detach needs attach, phase=$phase" }
        if (isShownNow) {
            disappear()
        }
        val s = checkNotNull(stage)
        val arena = arenaValue
        if (arena != null) {
            arena.isReady = false
            arena.doDetach()
            s.removeChild(arena.getContainer())
        }
        context.onChange.remove(partsContextListener)
        for (part in partList.asReversed()) {
            part.hostDetach()
        }
        s.removeChild(sceneryRoot)
        phase = Phase.LOADED
    }

    /**
     * Host side: detaches if attached, then disposes the arena (doDispose; the arena's disposed
     * flag is set after it). A second call reaches the arena's doDispose again.
     */
    fun dispose() {
        if (phase == Phase.ATTACHED) {
            detach()
        }
        val task = loadTask
        if (task != null && !task.isFinished) {
            task.cancel()
        }
        arenaValue?.hostDispose()
        if (!isDisposed) {
            isDisposed = true
            phase = Phase.DISPOSED
            isPlay = false
            renderer.isPaused = true
            stage?.dispose()
        }
    }

    /** Host side: a debug action for the arena, with a leading "#" or "@" removed. */
    fun specialEvent(name: String): Boolean {
        val bare = if (name.startsWith("#") || name.startsWith("@")) name.substring(1) else name
        val arena = arenaValue ?: return false
        return arena.doSpecialEvent(bare)
    }

    fun landscapeInfoChange(delta: LandscapeInfoDelta) {
        arenaValue?.doLandscapeInfoChange(delta)
    }

    /** Host side: overrides a landscape property (e.g. "show_nav_graph") and reports the change. */
    fun setInfoProperty(key: String, value: String) {
        info.setProperty(key, value)
        landscapeInfoChange(LandscapeInfoDelta(key))
    }

    private fun onLoadFinish(task: Task) {
        if (phase != Phase.LOADING || loadTask !== task) return
        if (!task.isSuccess) {
            phase = Phase.LOAD_FAILED
            log("Landscape.load() failed, cancelled=${task.isCancelled}")
            return
        }
        phase = Phase.LOADED
        val arena = arenaValue
        if (arena == null || arena.isAutoAttach()) {
            attach()
        }
    }

    private fun onContextChangeForParts(e: DeltaEvent) {
        val delta = e.delta as? LandscapeContextDelta ?: return
        for (part in partList) {
            part.hostUpdate(delta)
        }
    }

    private fun notifyPlayChange(o: DisplayObject) {
        if (o is LandscapeActor) {
            o.hostPlayChange()
        }
        if (o is DisplayObjectContainer) {
            for (child in o.children.toList()) {
                notifyPlayChange(child)
            }
        }
    }
}
