package app.grandpa

import action.AnimAction
import app.village.task.VillageTask
import arena.ActorMotion
import base.DirectionUtils
import common.Settings
import geom.Vector2
import levels.VillageLevels
import random.Randoms
import rs.core.log
import rs.lib.mp.spine.SpineTrackEntry
import scene.SceneActions
import script.Actor
import script.ActorScript
import villagers.HumanActor
import village.VillageArena

/**
 * Grandpa. Left alone he lives his random life: [startRandomActivity] runs a
 * [GrandpaWanderScript], which picks what he does next, and when it ends he rests a little
 * ([idleTimer]) and picks again. Commands run one script with [runAction]; a script that comes
 * while he takes part in an interaction waits as his pending script. [reset] stops what he does.
 */
class Grandpa(arena: VillageArena) : HumanActor(arena) {
    /**
     * The rest between two activities.
     */
    val idleTimer = IdleTimer()

    private var randomLife = false
    private var interaction: Any? = null
    private var pending: ActorScript? = null
    private var task: VillageTask? = null
    private var target: Vector2? = null
    private var stretched = false
    private var level = VillageLevels.LevelType.NONE
    private val steps by lazy { StepEvents(this) }

    /**
     * The distance of one run cycle.
     */
    var runDistance: Float
        @JvmName("runDistanceValue")
        get() = getRunDistance()
        @JvmName("runDistanceValueSet")
        set(value) {
            setRunDistance(value)
        }

    init {
        name = NAME
        assetName = NAME
        atlasName = NAME
        atlasPaths = arrayOf("$NAME.skel")
        setBoundsAnimation("idle/default")
    }

    // region Activities

    /**
     * Starts grandpa's random life (see the class comment).
     */
    fun startRandomActivity() {
        if (isDisposed) return
        randomLife = true
        load {
            // A command given before grandpa has loaded goes before his first pick; his life goes
            // on after it.
            val waiting = command?.let { !it.isRunning && !it.isEnded } ?: false
            if (!waiting) runScript(GrandpaWanderScript())
        }
    }

    /**
     * Runs [script] now, or, while grandpa takes part in an interaction, keeps it as his pending
     * script. His random life goes on after it. A script given before grandpa has loaded runs
     * once he has.
     */
    fun runAction(script: ActorScript) {
        if (isInteracting()) {
            pending = script
            return
        }
        command = script
        load { runScript(script) }
    }

    /**
     * The script of the last [runAction]; while grandpa runs it he is busy ([isBusy]).
     */
    private var command: ActorScript? = null

    /**
     * Every script grandpa runs (his life's, a command's, a scene's part) hands him back to his
     * random life when it ends, finished or cut off, and leaves him free.
     */
    override fun runScript(script: Actor, onFinish: ((Actor) -> Unit)?) {
        super.runScript(script) { ended -> onFinish?.invoke(ended); onLifeScriptEnded(ended) }
    }

    private fun onLifeScriptEnded(ended: Actor) {
        if (!randomLife || isDisposed) return
        if (!ended.isCancelled) idleTimer.start(Randoms.range(MIN_REST_SECONDS, MAX_REST_SECONDS))
        // The next activity starts on the next frame, so a script that ends at once cannot make
        // the picks recurse.
        val ticker = landscape.renderer.ticker
        var next: ((Float) -> Unit)? = null
        next = { _ ->
            ticker.onTick.remove(checkNotNull(next))
            if (randomLife && !isDisposed && script == null) {
                startRandomActivity()
            }
        }
        ticker.onTick.add(next)
    }

    fun hasPendingScript(): Boolean = pending != null

    /** True while grandpa lives his random life. */
    fun isLiving(): Boolean = randomLife

    /**
     * Takes the pending script.
     */
    fun pendingScript(): ActorScript {
        val script = checkNotNull(pending) { "grandpa has no pending script" }
        pending = null
        return script
    }

    /**
     * Grandpa takes part in [interaction] (a two-actor scene) until it is cleared with null.
     */
    fun setInteraction(interaction: Any?) {
        this.interaction = interaction
    }

    /**
     * True while grandpa is in an interaction and still holds its activity (it ends with
     * [finishActivity] or [reset]).
     */
    fun isInteracting(): Boolean {
        val current = activity ?: goingActivity
        return interaction != null && current != null && isActivityActive(current)
    }

    /**
     * Busy: in an interaction, on a task or running a command.
     */
    fun isBusy(): Boolean = isInteracting() || task != null || (command != null && command === script)

    fun setTask(task: VillageTask?) {
        this.task = task
    }

    /**
     * The ground point (x, z) grandpa heads for.
     */
    fun setTarget(target: Vector2?) {
        this.target = target
    }

    /**
     * Lets go of the target and of the booked node.
     */
    fun release() {
        target = null
        releaseNode(getReservedNode())
    }

    /**
     * Grandpa takes up activity [id].
     */
    fun startActivity(id: String) {
        if (activity == id) return
        if (activity != null || goingActivity != null) {
            resetActivity()
        }
        activity = id
    }

    /**
     * Stops everything but his random life, which goes on once he is free: the script, the
     * interaction, the task, and grandpa's clothes and gait go back to normal.
     */
    override fun reset() {
        super.reset()
        interaction = null
        pending = null
        task = null
        target = null
        stretched = false
        idleTimer.stop()
        resetGait()
    }

    /**
     * Back to his plain walk: no outfit clips, the walk gait and distances, the body's default
     * motion settings, standing still.
     */
    fun resetGait() {
        setAnimationSet(null)
        useWalkDistances()
        baseAnimationName = "walk"
        motion.copySettingsFrom(ActorMotion(null))
        motion.stop()
    }

    /**
     * Shows grandpa, ready to play.
     */
    fun reveal() {
        activate()
    }

    /**
     * Plays grandpa's basic clips once each, standing at the bench.
     */
    fun test() {
        reveal()
        setWorldPositionXZ(NavPlaces(getArena()).getPoint(TEST_NODE).toVec())
        setNodeId(TEST_NODE)
        val script = SceneActions("grandpa_test")
        for (clip in TEST_CLIPS) {
            script.add(AnimAction(clip))
        }
        runScript(script) { log("grandpa: test done") }
    }

    // endregion

    // region Looks

    fun setCostume(costume: String) {
        setSkin(costume)
    }

    /**
     * Faces the other way.
     */
    fun turnAround() {
        direction = DirectionUtils.flip(direction)
    }

    fun hasStretched(): Boolean = stretched

    /**
     * How tired grandpa is, from 0 (fresh, up to 6:00) to 1 (worn out, from 22:00), rising
     * through the day by the model clock.
     */
    fun tiredness(): Float {
        val ms = getArena().getHost().getModel().clock.getTime()
        val hour = (ms % DAY_MS) / HOUR_MS.toFloat()
        return ((hour - FRESH_HOUR) / (TIRED_HOUR - FRESH_HOUR)).coerceIn(0f, 1f)
    }

    fun isTired(): Boolean = tiredness() > TIRED_LEVEL

    /**
     * Grandpa stretches once, while he is still fresh.
     */
    fun canStretch(): Boolean = !stretched && tiredness() < STRETCH_LEVEL

    fun setStretched(value: Boolean) {
        stretched = value
    }

    /**
     * Clears the idle clips (head and hand) before a new activity.
     */
    fun resetIdle() {
        for (track in 1 until trackEntries.size) {
            if (trackEntries[track] != null) stopAnimation(track)
            trackAnimations[track] = ""
        }
        isStanding = false
    }

    @JvmName("getTrackEntriesFn")
    fun getTrackEntries(): Array<SpineTrackEntry?> = trackEntries

    /**
     * Attaches the skeleton of the actor named [actorName] to [slot] once that actor is on the
     * stage.
     */
    fun addSkeletonSlot(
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
        addPendingAttachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, actorName)
    }

    fun stepEvents(): StepEvents = steps

    // endregion

    // region Places

    fun setLevel(value: VillageLevels.LevelType) {
        level = value
    }

    /**
     * The x just outside the view on [side], at grandpa's depth.
     */
    fun computeX(side: Int): Float = getEdgeX(side)

    /**
     * The x just outside the view behind grandpa: where he comes in from.
     */
    fun edgeX(): Float = getEdgeX(DirectionUtils.flip(direction))

    fun edgeX(side: Int): Float = getEdgeX(side)

    /**
     * True when [x] lies beyond [startX] in the direction grandpa faces.
     */
    fun hasMovedPast(x: Float, startX: Float): Boolean {
        return if (direction == 2) x > startX else x < startX
    }

    // endregion

    /**
     * Plays a clip of grandpa together with a clip of the house door (see [setClips]), e.g.
     * coming out of the house or going in. Without clips it plays one walk cycle. It ends
     * when grandpa's clip has played. Cancelling an [isInterruptible] step puts grandpa back in
     * his standing pose; otherwise his clip plays on to its end.
     */
    class GrandpaWalkAction(private val grandpa: Grandpa) : Actor() {
        var isInterruptible = true
        private var event: Pair<String, String>? = null
        private var entry: SpineTrackEntry? = null

        /**
         * Grandpa's clip and the door's clip.
         */
        fun setClips(value: Pair<String, String>) {
            event = value
        }

        override fun start() {
            if (!grandpa.isShown) grandpa.activate()
            grandpa.isVisible = true
            grandpa.motion.stop()
            val clips = event
            if (clips == null) {
                entry = grandpa.setAnimation(0, grandpa.buildActivityAnimation("default"), false, false)
                return
            }
            entry = grandpa.setAnimation(0, clips.first, false, false)
            val door = Yard(grandpa.getArena()).getDoor()
            door.playAnimation(clips.second, Settings.speed)
            door.addAnimation(DOOR_IDLE, Settings.speed, true)
        }

        override fun update2(dt: Float) {
            val current = entry
            if (current == null || current.isComplete || grandpa.trackEntries[0] !== current) {
                finish()
            }
        }

        override fun cancel() {
            if (isRunning && isInterruptible && grandpa.trackEntries[0] === entry) {
                grandpa.setStand()
            }
            super.cancel()
        }

        private companion object {
            const val DOOR_IDLE = "idle"
        }
    }

    companion object {
        const val NAME = "grandpa"

        private const val DAY_MS = 86_400_000L
        private const val HOUR_MS = 3_600_000L
        private const val FRESH_HOUR = 6f
        private const val TIRED_HOUR = 22f
        private const val TIRED_LEVEL = 0.6f
        private const val STRETCH_LEVEL = 0.5f

        private const val MIN_REST_SECONDS = 2f
        private const val MAX_REST_SECONDS = 6f

        /** The bench, where [test] plays. */
        private const val TEST_NODE = 34

        private val TEST_CLIPS = arrayOf("idle/default", "walk/default", "walk/turn", "rotation/0", "mini_scene/stretch")
    }
}
