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
        // A script cancelled before it started has no actor and nothing to wind up.
        if (performer != null) onFinish()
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
     * Called once when a script that has started ends.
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
        override fun stepName(): String? = null

        override fun start() {
            callback()
            finish()
        }
    }

    private class WaitStep(private val ms: Long) : Actor() {
        private var waited = 0f

        override fun stepName(): String? = null

        override fun update2(dt: Float) {
            waited += dt
            if (waited * 1000f >= ms) finish()
        }
    }

    companion object {
        private const val MAX_STEPS_PER_FRAME = 1000
    }

    /**
     * The time in seconds the actor's clips blend from clip [cur] to clip [next] while this
     * script runs; no blend unless a scene says otherwise.
     */
    open fun getMixDuration(cur: String, next: String): Float = 0f

    /**
     * Queues [step] (the scenes' name for [add]).
     */
    fun addAction(step: Actor) = add(step)

    // region Two-actor scenes

    private val nextSteps = ArrayDeque<Actor>()
    private var joinedScene: TwoActorActivity? = null
    private var ownFiller: ((SceneActions) -> Unit)? = null
    private var leavingScene = false
    private var playedScene = false

    /**
     * Queues [name] played once on the main track, cutting what plays there.
     */
    fun playAnim(name: String) = add(action.PlayAnimation(name))

    /**
     * Queues [name] played once on the main track after the clip playing there.
     */
    fun playAnimQueued(name: String) = add(action.PlayAnimation(name).also { it.queued = true })

    fun animate(name: String) = playAnim(name)

    /**
     * Queues [name] played once, after which the actor goes back to its idle clip.
     */
    fun animateOnce(name: String) = add(action.PlayAnimation(name).also { it.thenIdle = true })

    /**
     * Hands the script over to a step that ends it ([Director.setAction]).
     */
    val director = Director()

    inner class Director {
        /**
         * Drops what is queued, runs [step] and finishes the script after it.
         */
        fun setAction(step: Actor) {
            switchTo(step)
            finish()
        }
    }

    /**
     * Steps to run once the queue has drained, before the scene this script plays in fills it
     * again (see [scene.TwoActorActivity]).
     */
    fun nextQueue(): NextQueue = NextQueue()

    inner class NextQueue {
        fun push(step: Actor) {
            nextSteps.addLast(step)
        }

        fun clear() {
            nextSteps.clear()
        }
    }

    /**
     * Moves the steps of [nextQueue] into the queue; true when there were any.
     */
    internal fun runNextQueue(): Boolean {
        if (nextSteps.isEmpty()) return false
        while (nextSteps.isNotEmpty()) {
            add(nextSteps.removeFirst())
        }
        return true
    }

    /**
     * Joins [scene] on this script's side; the scene fills the queue from then on.
     */
    fun joinScene(scene: TwoActorActivity) {
        check(scene.join(this)) { "$sceneId cannot join ${scene::class.simpleName}" }
    }

    /**
     * Called by [scene] when this script is bound to it: [filler] fills the queue from now on,
     * and the steps that only kept the script waiting for the scene are stopped ([stopWaiting]).
     */
    internal fun enterScene(scene: TwoActorActivity, filler: (SceneActions) -> Unit) {
        joinedScene = scene
        ownFiller = queueFiller
        queueFiller = filler
        stopWaiting()
    }

    /**
     * Stops the steps that only keep the script waiting, those run beside the queue and a wait
     * for cancelling ([app.village.move.WaitAction]) it is in: its drained queue is filled again.
     */
    fun stopWaiting() {
        val steps = ArrayList(alongside)
        alongside.clear()
        steps.forEach { it.cancel() }
        val waits = queue.filterIsInstance<app.village.move.WaitAction>()
        queue.removeAll(waits)
        waits.forEach { it.cancel() }
        (current as? app.village.move.WaitAction)?.cancel()
    }

    /**
     * Leaves the scene the script plays in, once its queue has drained: from then on the script
     * goes on by itself.
     */
    fun exitScene() {
        if (joinedScene != null) leavingScene = true
    }

    internal fun isLeavingScene(): Boolean = leavingScene

    /**
     * Called by the scene when this script leaves it: the script fills its queue itself again.
     */
    internal fun releaseScene() {
        queueFiller = ownFiller
        ownFiller = null
        joinedScene = null
        leavingScene = false
        playedScene = true
    }

    /**
     * True while the script plays a side of a two-actor scene that is not over.
     */
    fun isInScene(): Boolean = joinedScene?.isOver() == false

    /**
     * True once the script has played a side of a two-actor scene and left it.
     */
    fun hasPlayedScene(): Boolean = playedScene

    /**
     * Ends this side of the scene once the queue has drained.
     */
    fun finishScene() = finish()

    /**
     * The step running now, if any.
     */
    fun runningStep(): Actor? = current

    /**
     * The script, this one or one running inside it, whose running step is [step].
     */
    fun findRunner(step: Actor): SceneActions? {
        val running = current ?: return null
        if (running === step) return this
        return (running as? SceneActions)?.findRunner(step)
    }

    // endregion

    // region Animal scripts

    /**
     * The animal the script runs on.
     */
    val sceneActor: animal.script.Animal
        get() = checkNotNull(performer as? animal.script.Animal) { "$sceneId does not run on an animal" }

    /**
     * The village actor the script runs on.
     */
    val arenaActor: arena.ActorAnimal
        get() = checkNotNull(performer as? arena.ActorAnimal) { "$sceneId does not run on a village actor" }

    fun creature(): animal.script.Animal = sceneActor

    /**
     * The arena the actor lives in.
     */
    val host: village.VillageArena
        @JvmName("hostArena")
        get() = arenaActor.getArena()

    fun village(): village.VillageArena = host

    /**
     * The village's walking levels and lines.
     */
    fun landscapeInfo(): level.SpineTimeline = host.root

    /**
     * The screen x of the view's edge on side [direction] (1 left, 2 right).
     */
    fun village.VillageArena.screenEdgeX(direction: Int): Float {
        return if (direction == 1) 0f else 2f * getLandscape().getProjector().centerX
    }

    val currentDirection: Int
        get() = arenaActor.direction

    fun changeDirection(direction: Int) {
        arenaActor.direction = direction
    }

    /**
     * The way the animal turns when a turn step is not told where ([movement.TurnScript]).
     */
    fun setPreferredDirection(direction: Int) {
        creature().preferredDirection = direction
    }

    /**
     * Whether the actor's motion body coasts ([landscape.spine.SpineLandscapeActor.Inertia]).
     */
    val inertia: kotlin.reflect.KMutableProperty0<landscape.spine.SpineLandscapeActor.Inertia>
        get() = arenaActor.motion::mode

    /**
     * Puts the skeleton back to its setup pose, so the next clip starts from a clean pose.
     */
    fun resetSpine() {
        val actor = arenaActor
        actor.spine.skeleton.setToSetupPose()
        actor.updateAnimationFlags()
    }

    /**
     * What plays the script's clips: the actor ([arena.ActorAnimal.play]).
     */
    val animationPlayer: arena.ActorAnimal
        get() = arenaActor

    /**
     * Mode flags handed down to a step this script runs for a target (its own flags).
     */
    var inheritedFlags: UInt = 0u

    /**
     * Where the script was made, kept in debug runs for the error log.
     */
    val constructionStack: Throwable? = if (config.Flags.debug) Throwable("created here") else null

    /**
     * The actor a debug marker of the script is drawn for.
     */
    val actorDescriptor: arena.ActorAnimal
        get() = arenaActor

    /**
     * Mode [mode] (1, 2, ...) is flag bit mode - 1, set on the script or handed down to it.
     */
    fun isModeActive(mode: Int): Boolean = ((flags or inheritedFlags) and (1u shl (mode - 1))) != 0u

    /**
     * The actor the animal is busy with in an interaction, if any.
     */
    fun partner(): arena.ActorAnimal? = creature().partner

    fun canWalk(): Boolean = creature().canWalk()

    /**
     * Brings the animal onto level [level] facing [direction]: one that is not there (or not in
     * view) walks in from the edge behind it to a random place on the level.
     */
    fun goToLocation(level: levels.VillageLevels.LevelType, direction: Int) {
        addCallback {
            val animal = creature()
            if (animal.levelId != level || !animal.isVisible || !animal.isShown) {
                animal.setZone(level)
                animal.direction = direction
                animal.worldX = animal.offscreenX(base.DirectionUtils.opposite(direction))
                animal.reveal()
                val x = random.Randoms.inRange(animal.getWalkRange())
                add(app.village.move.MoveToScript(geom.Vector2(x, animal.levels().depthZ())))
            } else if (animal.direction != direction) {
                add(movement.TurnScript().also { it.setTargetDirection(direction) })
            }
        }
    }

    /**
     * Stops the actor's motion body.
     */
    fun stopMove() {
        arenaActor.motion.stop()
    }

    /**
     * Queues clip [name], played once.
     */
    fun queueAnimation(name: String) {
        add(motion.ClipMotion(name).toStep())
    }

    /**
     * Answers an activity request sent to the actor: [onActivity], then [handleActivity], then
     * [acceptActivity] decide, the first one a script overrides wins.
     */
    fun handleRequest(activityId: String): arena.Acceptance = onActivity(activityId)

    open fun onActivity(activityId: String): arena.Acceptance = handleActivity(activityId)

    open fun handleActivity(activityId: String): arena.Acceptance = acceptActivity(activityId)

    open fun acceptActivity(activityId: String): arena.Acceptance = arena.Acceptance.PASS

    /**
     * The clips that turn the actor from clip [cur] to clip [next], or null when it needs none:
     * the gait's turn clip when the facing changes.
     */
    open fun getTurnAnimation(cur: String, next: String): Array<String>? {
        val gait = (performer as? animal.script.Animal)?.gaitName ?: return null
        return if (cur == next) null else arrayOf("$gait/turn")
    }

    // endregion

    /**
     * Names the actor the script will run on (the same as assigning [actor]).
     */
    @JvmName("setActorFn")
    fun setActor(value: DisplayActor) {
        actor = value
    }
}
