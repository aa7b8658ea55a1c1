package script

import rs.core.log
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A step of a script. It starts once, is updated every frame while it runs, and ends by finishing
 * or by being cancelled; either way its done callbacks run once. An actor runs one step as its
 * script ([runOn]); a [scene.SceneActions] runs its child steps one after another.
 */
open class Actor {
    var isRunning = false
        private set

    var isFinished = false
        private set

    var isCancelled = false
        private set

    /**
     * The display actor the step runs on. It is set when the step starts.
     */
    var performer: LandscapeActor? = null

    private val doneCallbacks = ArrayList<() -> Unit>()

    val isEnded: Boolean
        get() = isFinished || isCancelled

    /**
     * Runs this step as the script of [actor], updated by the actor's frame ticker until it ends.
     */
    fun runOn(actor: LandscapeActor, onEnd: () -> Unit) {
        val ticker = actor.ticker ?: actor.landscape.renderer.ticker
        val tick: (Float) -> Unit = { dt -> advance(dt) }
        ticker.onTick.add(tick)
        onDone {
            ticker.onTick.remove(tick)
            onEnd()
        }
        startOn(actor)
    }

    /**
     * Starts this step on [actor]. A step starts once; a step cancelled before it started stays
     * ended.
     */
    fun startOn(actor: LandscapeActor) {
        if (isEnded) return
        check(!isRunning) { "step is already running" }
        performer = actor
        isRunning = true
        stepName()?.let { log("${actor.name}: start $it") }
        bind(actor)
        start()
    }

    /**
     * Advances a running step by [dt] seconds.
     */
    fun advance(dt: Float) {
        if (isRunning) {
            update2(dt)
        }
    }

    /**
     * Called when the step starts, right after [bind].
     */
    open fun start() {
    }

    /**
     * Called every frame while the step runs.
     */
    open fun update2(dt: Float) {
    }

    /**
     * Lets a step see its actor before [start]; the script families take their actor here.
     */
    protected open fun bind(actor: LandscapeActor) {
    }

    /**
     * Ends the step as done.
     */
    open fun finish() {
        end(false)
    }

    /**
     * Ends the step as cancelled.
     */
    open fun cancel() {
        end(true)
    }

    /**
     * Called once when the step ends, before its done callbacks.
     */
    protected open fun ended(cancelled: Boolean) {
    }

    protected fun end(cancelled: Boolean) {
        if (isEnded) return
        isRunning = false
        if (cancelled) isCancelled = true else isFinished = true
        stepName()?.let { log("${performer?.name}: ${if (cancelled) "cancel" else "end"} $it") }
        ended(cancelled)
        val callbacks = ArrayList(doneCallbacks)
        doneCallbacks.clear()
        callbacks.forEach { it() }
    }

    /**
     * The name the step is logged under when it starts and ends, or null to keep it out of the log.
     */
    protected open fun stepName(): String? = this::class.simpleName

    /**
     * Runs [callback] once when the step ends, or at once if it already has.
     */
    fun onDone(callback: () -> Unit) {
        if (isEnded) {
            callback()
        } else {
            doneCallbacks.add(callback)
        }
    }
}
