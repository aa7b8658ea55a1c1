package grandma

import app.core.EventBus
import app.grandpa.NavPlaces
import app.grandpa.SceneState
import app.grandpa.ScriptBase
import app.grandpa.World
import arena.ActorAnimal
import geom.Vector2
import random.Randoms
import script.Actor
import java.time.Instant
import java.time.ZoneOffset
import kotlin.random.Random

/**
 * A scene of a villager (grandpa or grandma): a [ScriptBase] whose steps are queued with
 * [queue]; the next ones are usually queued in [onTick]. The scene reads its mode bits
 * ([isMode], [setMode], [isResuming]) from the flags it was started with.
 */
open class Scene(id: String) : ScriptBase(id) {
    private var startFlags = 0u

    override fun start() {
        startFlags = flags
        super.start()
    }

    // region Queue

    fun queue(step: Actor) {
        add(step)
    }

    /**
     * Queues a step that calls [callback] and ends.
     */
    fun queueCallback(callback: () -> Unit) {
        addCallback(callback)
    }

    /**
     * Ends the scene once what is queued has run.
     */
    fun endQueue() {
        finish()
    }

    // endregion

    // region Modes

    /**
     * True when mode bit [mode] is set (modes are bit masks: 1, 2, 4, ...).
     */
    fun isMode(mode: Int): Boolean = hasFlag(mode)

    fun setMode(mode: Int) {
        setFlags(flags or mode.toUInt())
    }

    /**
     * True when the scene was started with mode bit [mode] already set, i.e. it resumes a scene
     * that had got that far; [setMode] during the scene does not change it.
     */
    fun isResuming(mode: Int): Boolean = (startFlags and mode.toUInt()) != 0u

    // endregion

    // region World

    fun world(): World = village

    /**
     * The actor the scene runs on.
     */
    fun body(): ActorAnimal = checkNotNull(performer as? ActorAnimal) { "$id has no village actor" }

    fun events(): EventBus = arena().eventBus

    fun dice(): Random = Random.Default

    fun state(): SceneState = SceneState(this)

    /**
     * The time of day in percent of the day (0 at midnight, 50 at noon, 90 at 21:36), from the
     * landscape's model clock.
     */
    fun timeOfDay(): Float {
        val ms = arena().getHost().getModel().clock.getTime()
        val time = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalTime()
        return time.toSecondOfDay() / SECONDS_PER_DAY * 100f
    }

    // endregion

    // region Placing

    /**
     * Puts the actor on nav node [node], spawned and shown, moved by [offset] (x, z) if given.
     */
    fun placeAt(node: Int, offset: Vector2 = Vector2(0f, 0f)) {
        val actor = body()
        if (!actor.isShown) actor.activate()
        actor.setWorldPositionXZ(NavPlaces(arena()).getPoint(node).toVec() + offset)
        actor.setNodeId(node)
        actor.motion.stop()
        actor.isVisible = true
    }

    /**
     * Puts the actor on one of the village's open places (the front road and the yard).
     */
    fun placeRandomly() {
        placeAt(Randoms.pick(OPEN_PLACES))
    }

    // endregion

    companion object {
        private const val SECONDS_PER_DAY = 86400f

        /** Nav nodes on the front road and in the yard, away from the view's edges. */
        private val OPEN_PLACES = arrayOf(0, 1, 5, 23, 2, 3, 8, 9, 18, 34)
    }

    // region Hooks and steps

    private var emptyHookHandled = false

    /**
     * When the queue has run dry the scene asks its empty-queue hook ([onEnter]) for more. A
     * scene that has one and gets nothing from it asks again on a later frame; it ends only when
     * it finishes ([finishScene], [finish]) or is stopped.
     */
    override fun onUpdate() {
        emptyHookHandled = true
        onEnter()
        if (emptyHookHandled && isRunning && !hasQueued(1)) {
            add(NextFrame())
        }
    }

    /**
     * The empty-queue hook: queues the scene's next steps.
     */
    open fun onEnter() {
        onEnterDefault()
    }

    open fun onEnterDefault() {
        onEmpty()
    }

    open fun onEmpty() {
        emptyHookHandled = false
    }

    override fun onFinished() {
        onExit()
    }

    /**
     * Called when the scene ends.
     */
    open fun onExit() {
    }

    /**
     * Whether the clip [baseAnim] the actor plays may be cut off from outside the scene (by
     * another script or activity); false keeps it.
     */
    open fun canInterrupt(baseAnim: String): Boolean = isInterruptible(baseAnim)

    open fun isInterruptible(baseAnim: String): Boolean = acceptsBaseAnim(baseAnim)

    open fun acceptsBaseAnim(baseAnim: String): Boolean = isBaseAnimPlayable(baseAnim)

    open fun isBaseAnimPlayable(baseAnim: String): Boolean = true

    /**
     * Whether what the actor plays now may be cut off from outside the scene.
     */
    fun allowsInterruption(): Boolean = canInterrupt(body().trackAnimations[0])

    /**
     * Runs [step] beside the queue.
     */
    fun task(step: Actor) {
        runAlongside(step)
    }

    fun startAction(step: Actor) = task(step)

    fun insert(step: Actor) = task(step)

    /**
     * The actor the scene runs on, as a character of the village.
     */
    fun getCharacter(): ActorAnimal = body()

    val human: ActorAnimal
        get() = body()

    /**
     * The arena the actor lives in.
     */
    fun getVillage(): village.VillageArena = arena()

    /**
     * Grandma, who the knitting and bench scenes are about.
     */
    fun grandma(): Grandma = arena().grandma

    /**
     * Starts [interaction] with the cat: queues the part the scene's actor plays in it.
     */
    fun startInteraction(interaction: app.renlatec.KnitInteraction) {
        add(interaction.play())
    }

    /**
     * The scene's hold on its actor.
     */
    fun getController(): Controller = controller

    private val controller = Controller()

    inner class Controller {
        private var released = false

        /**
         * True while the scene runs, also after it has let its actor go.
         */
        fun isActive(): Boolean = isRunning

        /**
         * Lets the actor go: it finishes the activity it did in the scene and is free for the
         * next one, while the scene plays what it has left.
         */
        fun release() {
            if (released) return
            released = true
            if (isRunning) body().leaveScene()
        }
    }

    /**
     * Turns the actor to face [direction], playing its turn clip.
     */
    inner class TurnAction(private val direction: Int) : Actor() {
        override fun start() {
            val actor = body()
            if (actor.direction == direction) {
                finish()
                return
            }
            val human = actor as? villagers.HumanActor
            if (human == null) {
                actor.direction = direction
                finish()
                return
            }
            human.turnTo(false, "") { finish() }
        }
    }

    /**
     * Lets one frame pass.
     */
    private class NextFrame : Actor() {
        override fun stepName(): String? = null

        override fun update2(dt: Float) {
            finish()
        }
    }

    // endregion
}
