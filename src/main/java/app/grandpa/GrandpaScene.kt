package app.grandpa

import action.AnimAction
import app.core.EventBus
import app.core.SpineController
import app.village.move.MoveScript
import arena.ActorAnimal
import arena.ActorMotion
import arena.LevelSpan
import character.GameContext
import common.Settings
import rs.core.log
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineObject
import script.Actor
import script.ScriptHost
import villagers.HumanActor
import villagers.SceneAnimations

/**
 * A scene of grandpa. Besides what [grandma.Scene] offers, it has the forms the grandpa scripts
 * call: properties (`grandpa`, `walker`, `physics`, `events`, ...), getters
 * (`getLotMap()`, `getAnimator()`, ...) and short calls (`play`, `moveTo`, `setupScene`).
 * The getters that would clash with a property of the same name (`getActor()`, `getGrandpa()`,
 * `getPhysics()`, `getSeason()`, `getRandom()`, `getSpineObject()`, and `getBody()`/`getView()`
 * against the queue's `body`/`view`) and the names some scenes keep private (`spine`,
 * `random`, `scene`) are extensions in this package
 * (GrandpaSceneExtensions.kt).
 *
 * While it runs, the scene chooses grandpa's walk, turn and blend clips ([SceneAnimations]).
 */
open class GrandpaScene(id: String) : grandma.Scene(id), SceneAnimations {
    /**
     * The motion settings made before the scene has an actor; copied to the actor's body on
     * start.
     */
    private val pendingMotion = ActorMotion(null)
    private var pendingMotionUsed = false
    private var previousAnimations: SceneAnimations? = null
    private var startNode = -1
    private var sceneState = 0
    private var clipSpeed = 1f
    private val gameContext = GameContext()

    /**
     * Logs the clips the scene plays.
     */
    var logTracks = false

    /**
     * The sideways step offset [getStepOffset] starts from.
     */
    var baseOffset = 0f

    override fun start() {
        val human = performer as? HumanActor
        if (human != null) {
            previousAnimations = human.getSceneAnimations()
            human.setSceneAnimations(this)
            if (pendingMotionUsed) {
                human.motion.copySettingsFrom(pendingMotion)
            }
        }
        super.start()
    }

    override fun onFinish() {
        super.onFinish()
        val human = performer as? HumanActor
        if (human != null && human.getSceneAnimations() === this) {
            human.setSceneAnimations(previousAnimations)
            // Out of every scene, grandpa walks plainly again, free for what comes next.
            if (previousAnimations == null) (human as? Grandpa)?.resetGait()
        }
    }

    // region The actor

    /**
     * The grandpa actor the scene runs on.
     */
    val grandpa: Grandpa
        get() = checkNotNull(performer as? Grandpa) { "$id does not run on grandpa" }

    fun grandpa(): Grandpa = grandpa

    /**
     * The motion body of the actor (before the scene has one: the settings to give it).
     */
    val physics: ActorMotion
        get() {
            val animal = performer as? ActorAnimal
            if (animal != null) return animal.motion
            pendingMotionUsed = true
            return pendingMotion
        }

    /**
     * The actor's scale.
     */
    val scale: Float
        get() = body().scale

    /**
     * The side the actor faces (1 left, 2 right).
     */
    var direction: Int
        get() = body().direction
        set(value) {
            body().direction = value
        }

    /**
     * The pig.
     */
    val pig: ActorAnimal
        get() = arena().pig

    /**
     * The skeleton controller the scene drives; grandpa's own by default.
     */
    open val spineObject: SpineController = SpineController { performer as? ActorAnimal }

    /**
     * The booking this scene runs under, if any.
     */
    open val actions: LevelSpan?
        get() = null

    // endregion

    // region The world

    val events: EventBus
        get() = arena().eventBus

    val season: String
        get() = season()

    val state: SceneState
        get() = state()

    val soundPlayer: SoundPlayer
        get() = SoundPlayer(id)

    val animState: ActorAnimState
        get() = ActorAnimState(body(), this)

    val stage: SceneStage
        get() = SceneStage(arena())

    fun landscape(): SceneLandscape = SceneLandscape(arena())

    fun terrain(): Terrain = Terrain(arena())

    fun getLandscape(): SceneLandscape = landscape()

    fun getContext(): SceneContext = SceneContext(arena())

    fun getLandscapeContext(): SceneContext = getContext()

    fun getEnvironment(): SceneState = state()

    fun getSeasonId(): String = season()

    fun getEventBus(): EventBus = events

    fun getHost(): ScriptHost = host()

    fun getLocations(): NavPlaces = NavPlaces(arena())

    fun getMap(): NavPlaces = getLocations()

    fun getLotMap(): NavPlaces = getLocations()

    fun getLocation(): SceneLocation = SceneLocation(arena())

    fun getYard(): Yard = Yard(arena())

    fun getSoundController(): SoundPlayer = soundPlayer

    /**
     * The container the arena's actors are drawn in.
     */
    fun getLayer(): Container = arena().getContainer()

    fun getActorSpine(): SpineObject = body().spine

    fun getSpineState(): ActorAnimState = animState

    fun getAnimator(): ActorAnimState = animState

    fun getGameContext(): GameContext = gameContext

    fun getConfig(): SceneConfig = SceneConfig()

    /**
     * Whether the scene plays live: the landscape plays and the actor is in view.
     */
    inner class SceneConfig {
        fun isActive(): Boolean = arena().getLandscape().isPlay && body().isVisible
    }

    // endregion

    // region Steps

    fun run(step: Actor) {
        add(step)
    }

    /**
     * Ends the setup: the scene ends once the steps queued so far have run.
     */
    fun finishSetup() {
        finish()
    }

    /**
     * Queues a walk to nav node [node].
     */
    fun moveTo(node: Int) {
        add(MoveScript(node))
    }

    // endregion

    // region Placing

    fun isAt(node: Int): Boolean = getLotId() == node

    fun startAt(node: Int) {
        placeAt(node)
    }

    /**
     * The node [setupScene] places the actor at.
     */
    fun setStartPoint(node: Int) {
        startNode = node
    }

    /**
     * Readies the actor: placed at the start point, if one is set, still and shown.
     */
    fun setupScene() {
        if (startNode >= 0) {
            placeAt(startNode)
        }
        val actor = body()
        if (!actor.isShown) actor.activate()
        actor.motion.stop()
        actor.isVisible = true
    }

    /**
     * The nav node grandpa stands at: the one he was placed at or walked to, else the nearest.
     */
    fun getLotId(): Int {
        val actor = body()
        val known = actor.getNodeId()
        return if (known >= 0) known else NavPlaces(arena()).nearest(actor.getWorldPositionXZ())
    }

    /**
     * Clears the clips left from before, so the scene's clips start on empty tracks.
     */
    fun setupTracks() {
        body().clearAllTracks()
    }

    /**
     * Readies grandpa to walk: when he is indoors (hidden) he comes out of the house door first.
     */
    fun prepareWalk() {
        val actor = body()
        if (actor.isVisible) return
        placeAt(HOUSE_DOOR)
        actor.isVisible = false
        val comeOut = Grandpa.GrandpaWalkAction(grandpa)
        comeOut.setClips(getExitTransition(1))
        add(comeOut)
    }

    /**
     * Readies the default setting: grandpa out of the house and walking to the place of the
     * scene's skeleton controller, if it has one.
     */
    fun prepareDefault() {
        prepareWalk()
        val place = spineObject.getPlaceId()
        if (place >= 0 && !isAt(place)) {
            add(MoveScript(place))
        }
    }

    /**
     * The step that takes grandpa into the house through the door.
     */
    fun createLeaveAction(): Actor {
        val action = Grandpa.GrandpaWalkAction(grandpa)
        action.setClips(getEnterTransition())
        return action
    }

    fun createReturnAction(): Actor = createLeaveAction()

    fun exitAnimation(): Actor = createLeaveAction()

    /**
     * Grandpa has left the scene.
     */
    fun exitActor() {
        body().exited()
    }

    /**
     * The clips (grandpa's, the door's) of coming out of the house through exit [n].
     */
    open fun getExitTransition(n: Int): Pair<String, String> {
        require(n == 1) { "Unknown exit $n" }
        return Pair("home/home_out", "open_home_out")
    }

    /**
     * The clips (grandpa's, the door's) of going into the house.
     */
    open fun getEnterTransition(): Pair<String, String> = Pair("home/home_in_45", "open_home_in")

    // endregion

    // region Clips

    override fun getAnimationName(horizon: Float, flipped: Boolean): String = "default"

    override fun getTransitionDuration(cur: String, next: String): Float = getMixDuration(cur, next)

    override fun getMixDuration(cur: String, next: String): Float = DEFAULT_MIX

    override fun getTurnAnimation(walkAnim: String, forward: Boolean): String? {
        return getRotationAnimation(walkAnim, forward)
    }

    open fun getRotationAnimation(walkAnim: String, isPlaying: Boolean): String? {
        return getWalkAnimFor(walkAnim, isPlaying)
    }

    /**
     * The turn clip while [walkAnim] plays ([mirror]: turning to the mirrored side).
     */
    open fun getWalkAnimFor(walkAnim: String, mirror: Boolean): String {
        return body().buildActivityAnimation("turn")
    }

    override fun getSpeedFor(index: Int, name: String): Float = clipSpeed

    override fun getStepOffset(): Float = baseOffset

    /**
     * The time scale of every clip of the scene (see [ActorAnimState.setSpeed]).
     */
    fun setClipSpeed(speed: Float) {
        clipSpeed = speed
    }

    fun getTimeScale(): Float = Settings.speed * clipSpeed

    /**
     * Back to the state a scene starts in: clips at normal speed, phase 0, grandpa still with
     * empty tracks.
     */
    fun resetState() {
        clipSpeed = 1f
        sceneState = 0
        val actor = body()
        actor.motion.stop()
        actor.clearAllTracks()
    }

    /**
     * Seconds since the scene started.
     */
    fun getTime(): Float = elapsedTime

    /**
     * Sets the scene's phase code; it is logged when [logTracks] is on.
     */
    fun setState(value: Int) {
        if (logTracks && value != sceneState) {
            log("$id: state $sceneState -> $value")
        }
        sceneState = value
    }

    // endregion

    /**
     * Takes grandpa to the nav point of the scene's booking ([actions]), if it has one: put there
     * in mode 1, walked there otherwise.
     */
    override fun doPrepare() {
        val point = actions?.getAnchorIndex() ?: -1
        if (point >= 0) goTo(point)
    }

    // region Walks and clip loops

    /**
     * The nav node the walks queued with [goTo] end at; -1 before the first one.
     */
    private var walkEnd = -1

    /**
     * Queues grandpa's way to nav node [node] along the nav graph, out of the house first if he
     * is in. In mode 1 (a command showing the activity at once) he is not walked to the first
     * place but put there.
     */
    fun goTo(node: Int) {
        if (walkEnd < 0 && isMode(1)) {
            placeAt(node)
        } else {
            if (walkEnd < 0) prepareWalk()
            val from = if (walkEnd >= 0) walkEnd else getLotId()
            for (next in getLotMap().findPath(from, node).drop(1)) {
                add(MoveScript(next))
            }
        }
        walkEnd = node
    }

    /**
     * Queues the clips of folder [folder]: "start", "default" [min] to [max] times, and "end".
     */
    fun playLoop(folder: String, min: Int = 3, max: Int = 6) {
        add(AnimAction("$folder/start"))
        repeat(dice().nextInt(min, max + 1)) { add(AnimAction("$folder/default")) }
        add(AnimAction("$folder/end"))
    }

    /**
     * Queues grandpa's way home: to the house door, a moment idle, and in. The scene ends with
     * him gone, free for whatever comes next.
     */
    fun goHome() {
        goTo(HOUSE_DOOR)
        add(app.village.move.IdleAction())
        add(createLeaveAction())
        add(app.scene.ExitAction())
    }

    // endregion

    /**
     * Grandpa stretches (and remembers that he has).
     */
    class StretchAnimation : AnimAction("mini_scene/stretch") {
        override fun begin() {
            super.begin()
            (performer as? Grandpa)?.setStretched(true)
        }
    }

    companion object {
        /** The house door's nav node. */
        const val HOUSE_DOOR = 2

        private const val DEFAULT_MIX = 0.2f

        // region The nav nodes of grandpa's activities (see NavPlaces)

        const val YARD = 9
        const val BENCH = 34
        const val TREE = 8

        /** The grass between the bench and the tree. */
        const val MEADOW = 36
        const val STUMP = 35
        const val POND = 46
        const val GARDEN = 12
        const val CHICKEN_YARD = 20

        /** By the house, right of the door. */
        const val PORCH = 3

        /** The front road, in front of the house. */
        const val ROAD = 1

        // endregion
    }
}
