package scene

import rs.lib.mp.gl.actor.Actor as DisplayActor
import script.Actor
import script.ActorScript
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A script that runs a queue of child steps one after another for its actor. Steps queued in the
 * same frame keep their order, and a step that ends in its start (a callback) lets the next one
 * start in the same frame. When the queue drains, the script asks, in this order: a one-shot
 * [onFinish] block, a pending [finish] request, the scene it has joined (which fills it and ends
 * it), and its own hooks ([onActivityStep], [runTask], [onTick]). With nothing queued after that
 * the script ends, unless its [setOnFinish] handler queues more.
 */
open class SceneActions(val sceneId: String = "") : ActorScript() {
    private val queue = ArrayDeque<Actor>()
    private var current: Actor? = null
    private val alongside = ArrayList<Actor>()
    private var finishRequested = false
    private var drainBlock: (() -> Unit)? = null
    private var finishHandler: ((Actor) -> Unit)? = null
    private var queueFiller: ((SceneActions) -> Unit)? = null
    private var looping = false

    /**
     * The display actor the script runs on.
     */
    open var actor: DisplayActor
        get() = checkNotNull(performer) { "$sceneId has no actor yet" }
        set(value) {
            performer = value as LandscapeActor
        }

    override fun bind(actor: LandscapeActor) {
        this.actor = actor
    }

    override fun start() {
        onStart()
        doStart()
        doScriptStart()
        runActivity()
        pump()
    }

    override fun update2(dt: Float) {
        super.update2(dt)
        if (!isRunning) return
        for (step in ArrayList(alongside)) {
            step.advance(dt)
            if (step.isEnded) alongside.remove(step)
        }
        current?.advance(dt)
        pump()
    }

    // region Queue

    fun add(step: Actor) {
        queue.addLast(step)
    }

    /**
     * Queues [step] and runs [onDone] when it has ended.
     */
    fun add(step: Actor, onDone: () -> Unit) {
        step.onDone(onDone)
        add(step)
    }

    fun addActivity(step: Actor) = add(step)

    fun addInstantActivity(step: Actor) = add(step)

    fun addStep(step: Actor) = add(step)

    fun addSubScript(step: Actor) = add(step)

    fun queueScript(step: Actor) = add(step)

    fun runAction(step: Actor) = add(step)

    /**
     * Queues [step] as the last one: the script finishes once it has run.
     */
    fun queueFinalScript(step: Actor) {
        add(step)
        finish()
    }

    fun addScript(step: Actor, onDone: () -> Unit) = add(step, onDone)

    /**
     * Queues [step] and hands it to [onDone] once it has ended, finished or cancelled.
     */
    fun runChild(step: Actor, onDone: (Actor) -> Unit) = add(step) { onDone(step) }

    /**
     * Runs [step] beside the queue, from the next frame until it ends or the script does.
     */
    fun runAlongside(step: Actor) {
        alongside.add(step)
        step.startOn(actor as LandscapeActor)
    }

    fun addCallback(callback: () -> Unit) = add(CallbackStep(callback))

    fun addFinishCallback(callback: () -> Unit) = addCallback(callback)

    fun waitFor(ms: Long) = add(WaitStep(ms))

    fun addWait(ms: Long, callback: () -> Unit) {
        waitFor(ms)
        addCallback(callback)
    }

    /**
     * Cancels the running step and everything queued.
     */
    fun clearChildren() {
        val steps = ArrayList(queue)
        queue.clear()
        current?.let { steps.add(0, it) }
        current = null
        steps.forEach { it.cancel() }
    }

    fun childQueue(): Collection<Actor> = queue

    /**
     * True when at least [count] steps are running or queued.
     */
    fun hasQueued(count: Int): Boolean = queue.size + (if (current?.isRunning == true) 1 else 0) >= count

    /**
     * Drops what runs and is queued, and runs [step] instead.
     */
    fun switchTo(step: Actor) {
        clearChildren()
        add(step)
    }

    // endregion

    // region Ending

    /**
     * Finishes the script once its queue has drained.
     */
    override fun finish() {
        finishRequested = true
        if (isRunning && current == null && queue.isEmpty()) {
            pump()
        } else if (!isRunning && !isEnded) {
            end(false)
        }
    }

    /**
     * Ends the script now, dropping what is still queued.
     */
    fun leave() {
        end(false)
    }

    /**
     * Runs [block] once, the next time the queue drains.
     */
    fun onFinish(block: () -> Unit) {
        drainBlock = block
    }

    /**
     * Sets the handler called each time the script would end; if it queues more steps, the script
     * goes on with them.
     */
    fun setOnFinish(handler: (Actor) -> Unit) {
        finishHandler = handler
    }

    /**
     * When looping, a drained script asks [shouldRepeat] and starts over unless that finished it.
     */
    fun setLooping(value: Boolean) {
        looping = value
    }

    /**
     * Hands the filling of the drained queue to a scene; the scene also decides when this script
     * ends.
     */
    fun setQueueFiller(filler: ((SceneActions) -> Unit)?) {
        queueFiller = filler
    }

    override fun ended(cancelled: Boolean) {
        clearChildren()
        val steps = ArrayList(alongside)
        alongside.clear()
        steps.forEach { it.cancel() }
        super.ended(cancelled)
        onFinish()
    }

    // endregion

    // region Hooks

    open fun onStart() {
    }

    open fun doStart() {
    }

    open fun doScriptStart() {
    }

    /**
     * Queues the script's steps when it starts.
     */
    open fun runActivity() {
    }

    /**
     * Called when the queue has drained, to queue the next steps.
     */
    open fun onActivityStep() {
    }

    open fun runTask() {
    }

    open fun onTick() {
    }

    open fun shouldRepeat(): Boolean = false

    /**
     * Called once when the script ends.
     */
    open fun onFinish() {
    }

    // endregion

    private fun pump() {
        var spins = 0
        while (isRunning && spins++ < MAX_STEPS_PER_FRAME) {
            val running = current
            if (running != null) {
                if (!running.isEnded) return
                current = null
            }
            val next = queue.removeFirstOrNull()
            if (next != null) {
                current = next
                next.startOn(actor as LandscapeActor)
                continue
            }
            if (!onDrained()) return
        }
    }

    /**
     * Returns true when something was queued.
     */
    private fun onDrained(): Boolean {
        val block = drainBlock
        if (block != null) {
            drainBlock = null
            block()
            return queue.isNotEmpty()
        }
        if (!finishRequested) {
            val filler = queueFiller
            if (filler != null) {
                filler(this)
                return queue.isNotEmpty()
            }
            onActivityStep()
            runTask()
            onTick()
            if (queue.isNotEmpty() || !isRunning) return queue.isNotEmpty()
            if (looping && !shouldRepeat() && isRunning) {
                start()
                return false
            }
        }
        finishRequested = false
        finishHandler?.invoke(this)
        if (queue.isNotEmpty()) return true
        if (isRunning && alongside.isEmpty()) {
            end(false)
        }
        return false
    }

    private class CallbackStep(private val callback: () -> Unit) : Actor() {
        override fun start() {
            callback()
            finish()
        }
    }

    private class WaitStep(private val ms: Long) : Actor() {
        private var waited = 0f

        override fun update2(dt: Float) {
            waited += dt
            if (waited * 1000f >= ms) finish()
        }
    }

    companion object {
        private const val MAX_STEPS_PER_FRAME = 1000
    }
}
