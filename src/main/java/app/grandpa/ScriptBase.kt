package app.grandpa

import action.AnimAction
import app.scene.ExitAction
import app.village.move.MoveScript
import app.village.move.MoveToScript
import arena.ActorAnimal
import base.DirectionUtils
import geom.Vector2
import horses.CartScript
import human.Human
import motion.WaitForScript
import random.RandomSource
import scene.SceneActions
import script.Actor
import village.VillageArena
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * The base of the villagers' scripts and scenes: a [SceneActions] queue of steps with one
 * lifecycle that calls the hooks the scenes override, in this order:
 *
 * 1. Start. A script that cannot play now ([canPlay], [isAvailable]) finishes at once. Otherwise
 *    [attachListeners], [onStart], [doStart], [init], [doPrepare], [doPlay] and [onReady] run;
 *    once one of them ends the script, the later ones are skipped.
 * 2. Every frame, before the steps advance: [update] and [onFrame] with the frame time in
 *    milliseconds.
 * 3. Whenever the queue has run dry: if steps have run since the last time, [onScriptEnd];
 *    then a delay set with [setNextDelay] is waited out; then [onTick] and [onUpdate]. These
 *    hooks queue the next steps. When none of them queues anything, or a finish was asked for
 *    ([finish] and its synonyms), the script ends; a repeatable script ([setRepeatable]) calls
 *    [onFinished] and runs its start hooks from [init] on again instead. A script also ends when
 *    its actor has exited ([ActorAnimal.exited]). While it waits idle ([waitIdle]),
 *    [updateIdle] is called every frame.
 * 4. End: [doCancel] when cancelled (see [cancel]), then [doFinish], [onFinished] and last the
 *    dispose hooks [onDispose], [doDispose], [dispose].
 *
 * An activity id ([setActivityId]) is held by the actor while the script runs.
 *
 * A script is run on a village actor (the actor's `runScript`, or as a step of another script);
 * [setActor] names the actor before that.
 */
abstract class ScriptBase(val id: String) : SceneActions(id) {
    private var listenersAttached = false
    private var stepsRan = false
    private var nextDelayMs = 0L
    private var repeatable = false
    private var activityId: String? = null
    private var finishAsked = false
    private var frameMs = 0L
    private var startExitCount = 0

    init {
        setQueueFiller { onQueueDrained() }
    }

    // region Lifecycle

    override fun start() {
        startExitCount = (performer as? ActorAnimal)?.getExitCount() ?: 0
        if (!canPlay() || !isAvailable()) {
            leave()
            return
        }
        if (!listenersAttached) {
            listenersAttached = true
            attachListeners()
        }
        val activity = activityId
        val animal = performer as? ActorAnimal
        if (activity != null && animal != null && animal.activity == null) {
            animal.activity = activity
        }
        super.start()
    }

    /**
     * Runs the start hooks after [onStart] and [doStart] (see the class comment).
     */
    override fun doScriptStart() {
        val finishBeforeStart = finishAsked
        finishAsked = false
        runStartHooks()
        if (finishBeforeStart && isRunning) {
            finish()
        }
    }

    private fun runStartHooks() {
        val hooks = arrayOf(::init, ::doPrepare, ::doPlay, ::onReady)
        for (hook in hooks) {
            if (!isRunning || finishAsked) break
            hook()
        }
        if (hasQueued(1)) stepsRan = true
    }

    override fun update2(dt: Float) {
        frameMs = (dt * 1000f).toLong()
        super.update2(dt)
    }

    override fun doTick() {
        if (hasActorExited()) {
            leave()
            return
        }
        if (hasQueued(1)) stepsRan = true
        update(frameMs)
        onFrame(frameMs)
    }

    /**
     * Ends the script once what is queued has run. Asked before the script has started, it ends
     * the script once its start hooks have run and their steps have played.
     */
    override fun finish() {
        finishAsked = true
        if (!isRunning && !isEnded) return
        super.finish()
    }

    /**
     * Cancels the script. The steps [doCancel] queues are started at once, so that those that
     * end at once (an exit, a callback) still take effect; the rest are cancelled with the
     * script.
     */
    override fun cancel() {
        val actor = performer as? LandscapeActor
        if (isRunning && actor != null) {
            val queued = childQueue().toList()
            doCancel()
            for (step in childQueue().toList()) {
                if (queued.none { it === step } && !step.isRunning && !step.isEnded) {
                    step.startOn(actor)
                }
            }
        }
        super.cancel()
    }

    override fun onFinish() {
        val activity = activityId
        val animal = performer as? ActorAnimal
        if (activity != null && animal != null && animal.activity == activity) {
            animal.resetActivity()
        }
        // A script refused at its start has set nothing up to end.
        if (!listenersAttached) return
        onFinished()
        onDispose()
        doDispose()
        dispose()
    }

    /**
     * Called by the queue when it has run dry (step 3 of the class comment).
     */
    private fun onQueueDrained() {
        if (finishAsked) {
            super.finish()
            return
        }
        if (hasActorExited()) {
            leave()
            return
        }
        if (stepsRan) {
            stepsRan = false
            onScriptEnd()
            if (settled()) return
        }
        if (nextDelayMs > 0L) {
            val ms = nextDelayMs
            nextDelayMs = 0L
            waitFor(ms)
            return
        }
        onTick()
        if (settled()) return
        onUpdate()
        if (settled() || nextDelayMs > 0L) return
        if (repeatable) {
            onFinished()
            runStartHooks()
            if (settled()) return
        }
        finish()
    }

    /**
     * True when the script has ended, is ending, or has steps to run.
     */
    private fun settled(): Boolean {
        if (!isRunning || finishAsked) return true
        if (hasQueued(1)) {
            stepsRan = true
            return true
        }
        return false
    }

    private fun hasActorExited(): Boolean {
        val animal = performer as? ActorAnimal ?: return false
        return animal.getExitCount() > startExitCount
    }

    // endregion

    // region Hooks

    open fun attachListeners() {
    }

    open fun init() {
    }

    open fun doPrepare() {
    }

    open fun doPlay() {
    }

    open fun onReady() {
    }

    /**
     * Called every frame with the frame time in milliseconds.
     */
    open fun update(dt: Long) {
    }

    /**
     * Called every frame with the frame time in milliseconds, after [update].
     */
    open fun onFrame(dt: Long) {
    }

    /**
     * Called when the queue has run dry, after [onTick], to queue the next steps.
     */
    open fun onUpdate() {
    }

    /**
     * Called every frame while the script waits idle ([waitIdle]).
     */
    open fun updateIdle() {
    }

    /**
     * Called each time the steps queued so far have all run, before the next ones are asked for.
     */
    open fun onScriptEnd() {
    }

    open fun onFinished() {
    }

    open fun doCancel() {
    }

    open fun onDispose() {
    }

    open fun doDispose() {
    }

    open fun dispose() {
    }

    open fun canPlay(): Boolean = true

    open fun isAvailable(): Boolean = true

    /**
     * The weight of this script when scripts are picked at random; 0 never picks it.
     */
    open fun getWeight(): Float = 1f

    /**
     * The scripts [pickRandomScript] chooses from.
     */
    open fun createScripts(): Array<ScriptBase> = emptyArray()

    // endregion

    // region Steps

    /**
     * Queues [step], as [add] does.
     */
    fun play(step: Actor) {
        add(step)
    }

    fun playScript(step: Actor) {
        add(step)
    }

    /**
     * Queues [step] and calls [onDone] when it has ended.
     */
    fun runAction(step: Actor, onDone: () -> Unit) {
        add(step, onDone)
    }

    /**
     * Queues clip [name] played once on the body track.
     */
    fun playAnimation(name: String) {
        add(AnimAction(name))
    }

    /**
     * Waits [ms] milliseconds before the next [onTick].
     */
    fun setNextDelay(ms: Long) {
        nextDelayMs = ms
    }

    /**
     * Stands idle until the actor's idle time is over, calling [updateIdle] every frame.
     */
    fun waitIdle() {
        add(IdleWait())
    }

    /**
     * Ends the script once what is queued has run.
     */
    fun finishStep() {
        finish()
    }

    // endregion

    // region Scripts

    /**
     * Names the actor the script will run on.
     */
    fun setActor(actor: LandscapeActor) {
        performer = actor
    }

    /**
     * Clears what a previous run left (pending delay, end bookkeeping) before running again.
     */
    open fun restart() {
        nextDelayMs = 0L
        stepsRan = false
        finishAsked = false
    }

    /**
     * A repeatable script plays its start hooks again instead of ending (see the class comment).
     */
    fun setRepeatable(value: Boolean) {
        repeatable = value
    }

    /**
     * The activity the actor holds while this script runs.
     */
    fun setActivityId(id: String) {
        activityId = id
    }

    fun getActivityId(): String? = activityId

    /**
     * Runs the script on its actor unless it already runs or has ended.
     */
    fun begin() {
        if (isRunning || isEnded) return
        val actor = checkNotNull(performer) { "$id has no actor" }
        actor.runScript(this)
    }

    /**
     * One of [createScripts] that can play now, drawn by [getWeight]; null when none can.
     */
    fun pickRandomScript(): ScriptBase? {
        val actor = performer
        val scripts = createScripts()
        if (actor != null) {
            scripts.forEach { it.setActor(actor) }
        }
        val candidates = scripts.filter { it.getWeight() > 0f && it.canPlay() && it.isAvailable() }
        if (candidates.isEmpty()) return null
        val total = candidates.sumOf { it.getWeight().toDouble() }.toFloat()
        var r = RandomSource.Default.nextFloat() * total
        for (candidate in candidates) {
            r -= candidate.getWeight()
            if (r < 0f) return candidate
        }
        return candidates.last()
    }

    // endregion

    // region World

    /**
     * The arena the actor lives in.
     */
    val village: World
        get() = World(arena())

    /**
     * The actor the script runs on.
     */
    val walker: ActorAnimal
        get() = checkNotNull(performer as? ActorAnimal) { "$id has no village actor" }

    fun arena(): VillageArena = checkNotNull(performer as? ActorAnimal) { "$id has no village actor" }.getArena()

    /**
     * The season id ("winter", "spring", "summer", "autumn").
     */
    fun season(): String = arena().getLandscape().context.model.season.getId()

    // endregion

    /**
     * Grandpa gets on the cart the horse has brought: he walks to it, climbs on and rides away
     * with it. The way is taken from where the horse stands when the script runs.
     */
    fun prepareCartRide() {
        // Held while he rides, so that no scene takes him off the cart.
        setActivityId("activity_cart")
        addCallback {
            val horse = arena().horse
            // From indoors he comes out of the house first.
            add(object : GrandpaScene("grandpa_out") { override fun doPrepare() = prepareWalk() })
            add(MoveScript(Vector2(horse.worldX - DirectionUtils.toSign(horse.direction) * CART_LENGTH, horse.worldZ)))
            add(AnimAction(CART_CLIP))
            // On the cart he is drawn with the horse, which drives it out of view the way it faces.
            val drive = MoveToScript(horse.offscreenX(horse.direction))
            addCallback { horse.attachActor(walker); horse.runScript(drive) }
            add(WaitForScript(drive))
            addCallback { horse.detachActor(walker); horse.spine.setAttachment(CartScript.CART_SLOT, "") }
            add(ExitAction())
        }
    }

    /**
     * Ends a walk facing side [direction] (1 left, 2 right): a person turns with its turn clip if
     * it faces the other way, and then stands.
     */
    class WalkAction(private val direction: Int) : Actor() {
        override fun start() {
            val actor = performer as? ActorAnimal ?: throw IllegalStateException("walk end runs on no village actor")
            actor.motion.stop()
            if (actor.direction == direction) {
                stand(actor)
                return
            }
            if (actor is Human) {
                actor.turnTo(true, "turn") { stand(actor) }
            } else {
                actor.direction = direction
                stand(actor)
            }
        }

        private fun stand(actor: ActorAnimal) {
            if (isEnded) return
            actor.setStand()
            finish()
        }
    }

    /**
     * Plays the idle clip until the actor's idle time is over and it is free (not in an
     * interaction).
     */
    private inner class IdleWait : Actor() {
        override fun start() {
            val animal = performer as? ActorAnimal ?: return
            animal.motion.stop()
            if (animal.isVisible && animal.spine.state.hasAnimation(IDLE_CLIP)) {
                animal.setAnimation(0, IDLE_CLIP, true, false)
            }
        }

        override fun update2(dt: Float) {
            updateIdle()
            val grandpa = performer as? Grandpa
            if (grandpa == null || (!grandpa.idleTimer.isRunning() && !grandpa.isInteracting())) {
                finish()
            }
        }
    }

    companion object {
        /** How far behind the horse grandpa gets on the cart. */
        private const val CART_LENGTH = 120f

        private const val CART_CLIP = "cart/get_in"

        private const val IDLE_CLIP = "idle/default"
    }
}
