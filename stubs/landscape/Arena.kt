// Stand-in for the landscape host's Arena: the base a landscape's actor stage plugs into.
package landscape

import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/**
 * An arena of a [Landscape]. The landscape calls the hooks in this order: [doCreateContainer]
 * and [doInit] (init), [doLoad] (load), [doAfterAttach] (attach; [isReady] becomes true after it),
 * [doAppear], [doPlay], [doLandscapeInfoChange], [doSpecialEvent], [doDisappear], [doDetach]
 * ([isReady] false before it), [doDispose] ([disposed] is set after it returns). The constructor
 * calls nothing overridable.
 */
open class Arena {
    var tag: String = ""

    /** True from the end of [doAfterAttach] until detach. */
    var isReady = false
        internal set

    /** Set after [doDispose] has returned. */
    var disposed = false
        private set

    private var landscape: Landscape? = null
    private var container: Container? = null
    private var autoAttach = false
    private var timer: ArenaTimer? = null
    private val overlays = Overlays()
    private val controllers = ArrayList<Any>()
    private var spineManagerId = 0L

    /** The arena's display container; its children are put on the stage with it on attach. */
    open fun doCreateContainer(): DisplayObject {
        return Container()
    }

    open fun doInit() {
    }

    /** Returns the load task (the host starts it if it is not started). */
    open fun doLoad(): Task {
        return CompositeTask()
    }

    open fun doAfterAttach() {
    }

    open fun doAppear() {
    }

    open fun doDisappear() {
    }

    open fun doPlay(value: Boolean) {
    }

    open fun doDetach() {
    }

    /** Disposes the timer, the overlays list and the container. */
    open fun doDispose() {
        timer?.dispose()
        overlays.clear()
        controllers.clear()
        container?.dispose()
    }

    open fun doLandscapeInfoChange(delta: LandscapeInfoDelta) {
    }

    /** Returns whether the debug action [name] was handled. */
    open fun doSpecialEvent(name: String?): Boolean {
        return false
    }

    open fun getViewController(): Any? {
        return null
    }

    open fun getRoutes(): Any? {
        return null
    }

    fun getContainer(): Container {
        return checkNotNull(container) { "Arena container is not created yet (init)" }
    }

    fun getLandscape(): Landscape {
        return checkNotNull(landscape) { "Arena is not given to a landscape" }
    }

    fun getRenderer(): Renderer {
        return getLandscape().renderer
    }

    fun getInfo(): LandscapeInfo {
        return getLandscape().info
    }

    fun getHost(): LandscapeHost {
        return getLandscape().getHost()
    }

    fun getOverlays(): Overlays {
        return overlays
    }

    /** The arena's timer, created on first use on the landscape's ticker. */
    fun getTimer(): ArenaTimer {
        val existing = timer
        if (existing != null) return existing
        val created = ArenaTimer(getRenderer().ticker)
        timer = created
        return created
    }

    /** True while the landscape does not play. */
    fun isPaused(): Boolean {
        return !getLandscape().isPlay
    }

    fun setAutoAttach(value: Boolean) {
        autoAttach = value
    }

    fun isAutoAttach(): Boolean {
        return autoAttach
    }

    fun addController(controller: Any) {
        controllers.add(controller)
    }

    fun getSpineManagerId(): Long {
        return spineManagerId
    }

    fun setSpineManagerId(id: Long) {
        spineManagerId = id
    }

    internal fun hostBind(owner: Landscape) {
        landscape = owner
    }

    internal fun hostCreateContainer() {
        val created = doCreateContainer()
        container = created as? Container
            ?: throw IllegalStateException("doCreateContainer() must return a Container, got ${created::class.simpleName}")
    }

    internal fun hostDispose() {
        doDispose()
        disposed = true
    }
}
