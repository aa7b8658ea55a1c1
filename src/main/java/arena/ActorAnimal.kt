package arena

import actor.ActorUtils
import base.DirectionUtils
import geom.Vector2
import landscape.spine.SpineLandscapeActor
import rs.core.task.Task
import rs.lib.mp.pixi.LineTrace
import rs.lib.mp.spine.SpineObject
import village.VillageArena

/**
 * A Spine actor of the village arena: the base of every village character and prop. It loads its
 * skeleton on demand, runs one script at a time and can be reset to stand idle.
 */
open class ActorAnimal(private val arena: VillageArena, spineObject: SpineObject) :
    SpineLandscapeActor(arena.getLandscape().getLandscapeView(), spineObject) {

    /** An actor with a skeleton of its own to load: hidden until a script shows it. */
    constructor(arena: VillageArena) : this(
        arena,
        SpineObject(arena.getLandscape().renderer, arena.getLandscape().spineManager)
    ) {
        isVisible = false
    }

    private var trace: LineTrace? = null

    fun getArena(): VillageArena {
        return arena
    }

    /**
     * Loads the skeleton if needed, then calls [onLoaded]. Returns the load task, or null when
     * the skeleton was already loaded and [onLoaded] has run.
     */
    fun load(onLoaded: (() -> Unit)? = null): Task? {
        return loadAsync(if (onLoaded == null) null else { _ -> onLoaded() })
    }

    /**
     * Stops the running script and clears the activity, so the actor is free for the next one.
     */
    open fun reset() {
        script?.cancel()
        resetActivity()
    }

    fun getTrace(): LineTrace? {
        return trace
    }

    fun setTrace(value: LineTrace?) {
        trace = value
    }

    /**
     * The motion body that moves the actor (see [ActorMotion]).
     */
    val motion: ActorMotion by lazy { ActorMotion(this) }

    /**
     * Whether the actor plays a hand track (track 1) beside its body track; persons always do.
     */
    open val hasHandTrack: Boolean
        get() = false

    /**
     * Whether a looping walk may stop when a leg has moved forward instead of at the cycle end.
     */
    var canStopMidStep = true

    /**
     * Logs track changes and move warnings for this actor.
     */
    var isLogTracks = false

    private var exitCount = 0
    private var nodeId = -1
    private var reservedNode = -1

    /**
     * The loaded skeleton, or null before the skeleton has loaded.
     */
    val skeletonData: SpineObject?
        get() = if (spine.isLoaded) spine else null

    /**
     * The gait folder ("walk", "run", ...).
     */
    val baseAnimation: String
        @JvmName("baseAnimationValue")
        get() = getBaseAnimation()

    @JvmName("getBaseAnimationNameFn")
    fun getBaseAnimationName(): String = baseAnimationName

    fun hasFortyFiveAnimation(): Boolean = fortyFiveAnimation

    fun hasTurnAnimation(): Boolean = turnAnimation

    /**
     * The clip [name] of the current gait, e.g. "turn" gives "walk/turn"; a name that already
     * holds a folder is a full clip name and is kept.
     */
    open fun buildActivityAnimation(name: String): String {
        return if (name.contains("/")) name else getGaitAnimationName(name)
    }

    /**
     * Without inertia the actor is locked to its walk animation: it moves by steps along the
     * world line instead of being steered.
     */
    fun isLocked(): Boolean = motion.mode == Inertia.NO_INERTIA

    /**
     * The heading code (see [actor.ActorUtils]) of the clip on track 0.
     */
    fun getTrackDirectionAngle(): Int = ActorUtils.toDirectionCode(getStandDirection().toFloat())

    /**
     * Projects ground points (x, z) to the screen and back; only while on the stage.
     */
    fun requireProjector(): GroundProjector {
        return GroundProjector(checkNotNull(projector) { "$name is not on the stage" })
    }

    /**
     * The ground position (x, z).
     */
    fun getWorldPositionXZ(): Vector2 = Vector2(worldX, worldZ)

    /**
     * The distance from the viewer in metres (world units are centimetres).
     */
    fun getDistanceMeters(): Float = worldZ / 100f

    /**
     * The world x just outside the view on side [side] (1 left, 2 right) at the actor's depth,
     * far enough for the whole actor to be out of sight.
     */
    fun getEdgeX(side: Int): Float {
        val p = projector
        val margin = bounds.width * scale
        if (p == null) {
            // Off the stage the view is taken as 1080 units wide around x = 0.
            return DirectionUtils.toSign(side) * (540f + margin)
        }
        val screenX = if (side == 1) 0f else 2f * p.centerX
        return p.screenToWorldX(screenX, worldZ) + DirectionUtils.toSign(side) * margin
    }

    /**
     * True when moving from [prevX] to [x] has taken the actor out of the view over either edge.
     */
    fun hasPassedX(x: Float, prevX: Float): Boolean {
        val left = getEdgeX(1)
        val right = getEdgeX(2)
        return (prevX >= left && x < left) || (prevX <= right && x > right)
    }

    /**
     * True when the actor is already out of the view on the side it faces.
     */
    fun isFinishedWithin(): Boolean {
        return if (direction == 2) worldX > getEdgeX(2) else worldX < getEdgeX(1)
    }

    /**
     * The actor has left the scene: it is hidden, and scripts that watch [getExitCount] end.
     */
    fun exited() {
        isVisible = false
        exitCount++
    }

    fun getExitCount(): Int = exitCount

    /**
     * The nav node the actor was last placed at or walked to, while it still stands there (within
     * 60 units); -1 when unknown or moved away.
     */
    fun getNodeId(): Int {
        if (nodeId < 0) return -1
        val node = arena.getNavGraph().getNodes()[nodeId] ?: return -1
        return if ((node.getPosition() - getWorldPositionXZ()).length() <= 60f) nodeId else -1
    }

    fun setNodeId(id: Int) {
        nodeId = id
    }

    /**
     * Books nav node [id] as this actor's destination.
     */
    fun reserveNode(id: Int) {
        reservedNode = id
    }

    fun getReservedNode(): Int = reservedNode

    /**
     * Frees the booking of node [id], if the actor holds it.
     */
    fun releaseNode(id: Int) {
        if (reservedNode == id) {
            reservedNode = -1
        }
    }

    /**
     * The scene task the actor runs for the part it plays in an interaction; a two-actor scene
     * that one side joins takes the other side's script from here.
     */
    var partTask: scene.SceneActions? = null

    /**
     * Whether a move made inside a scene may turn the actor to face where it goes.
     */
    var isFlipAllowed = true

    /**
     * The activity of the two-actor scene the actor plays in now, null while it plays in none.
     */
    var sceneName: String? = null
        private set

    /**
     * Called by a two-actor scene when the actor's script joins it (true) and when the scene is
     * over (false). Joining enters the activity the actor was going to.
     */
    fun setInScene(value: Boolean) {
        if (value) {
            if (goingActivity != null && activity == null) enterGoingActivity()
            sceneName = activity ?: goingActivity
        } else {
            sceneName = null
        }
    }

    fun getMark(): String? = sceneName

    /**
     * True while the actor is going to or doing activity [id], and has not finished it.
     */
    fun isInScene(id: String): Boolean = isActivityActive(id)

    /**
     * Finishes the activity the actor is going to or doing, if it has not finished yet.
     */
    fun leaveScene() {
        val id = activity ?: goingActivity ?: return
        if (isActivityActive(id)) finishActivity()
    }

    fun attach(actor: SpineLandscapeActor, x: Float, y: Float) = attachActor(actor, x, y)

    fun detach(actor: SpineLandscapeActor) = detachActor(actor)

    fun isAttached(actor: SpineLandscapeActor): Boolean = hasAttachment(actor)

    /**
     * The innermost script the actor runs now: its script, or the script running inside that,
     * and so on.
     */
    fun runningScene(): scene.SceneActions? {
        var found = script as? scene.SceneActions ?: return null
        while (true) {
            found = found.runningStep() as? scene.SceneActions ?: return found
        }
    }

    /**
     * What the actor says when it asks someone to join it: a phrase key of its name and the
     * activity it is in.
     */
    fun getPhrase(): String = "$name." + (activity ?: goingActivity ?: "hello")

    /**
     * The world x of the view's edge on side [direction] (1 left, 2 right) at depth [z], moved
     * out by the actor's width so that an actor placed there is just out of sight.
     */
    fun worldXFor(direction: Int, z: Float): Float {
        val p = landscape.getProjector()
        val screenX = if (direction == 1) 0f else 2f * p.centerX
        return p.screenToWorldX(screenX, z) + DirectionUtils.toSign(direction) * bounds.width * scale
    }

    /**
     * Where the actor leaves the view walking in [direction]: just out of sight at its depth.
     */
    fun getExitPoint(direction: Int): Vector2 = Vector2(worldXFor(direction, worldZ), worldZ)

    /**
     * The ground the actor can be seen on at its depth: x from the view's left edge, the width
     * of the view there.
     */
    val arenaInfo: rs.lib.mp.pixi.Rectangle
        get() {
            val left = worldXFor(1, worldZ) + bounds.width * scale
            val right = worldXFor(2, worldZ) - bounds.width * scale
            return rs.lib.mp.pixi.Rectangle(left, worldZ, right - left, 0f)
        }

    /**
     * Plays [animation] on [track], blended from the clip it replaces for as long as the
     * actor's running scene asks ([scene.SceneActions.getMixDuration]).
     */
    fun play(track: Int, animation: landscape.spine.SpineAnimation): rs.lib.mp.spine.SpineTrackEntry {
        val previous = trackAnimations[track]
        val entry = playAnimationOnTrack(track, animation.name, animation.loop)
        val scene = script as? scene.SceneActions
        if (scene != null && previous.isNotEmpty()) {
            entry.mixDuration = scene.getMixDuration(previous, animation.name)
        }
        return entry
    }

    @JvmName("isLoadedFn")
    fun isLoaded(): Boolean {
        return isLoaded
    }

    @JvmName("getLoadEventFn")
    fun getLoadEvent(): rs.core.event.Signal<Any?> {
        return loadEvent
    }

    @JvmName("setAssetNameFn")
    fun setAssetName(value: String) {
        assetName = value
    }

    /**
     * Runs [step] as the actor's script now (the skeleton must already be loaded; see [load]).
     */
    fun startScript(step: script.Actor, onFinish: ((script.Actor) -> Unit)? = null) {
        runScript(step, onFinish)
    }
}
