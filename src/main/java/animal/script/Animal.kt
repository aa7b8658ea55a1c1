package animal.script

import arena.ActorAnimal
import arena.LevelSpan
import arena.LevelRoute.LevelId
import base.DirectionUtils
import common.Range
import common.Settings
import landscape.spine.SpineLandscapeActor.Inertia
import level.SpineTimeline
import levels.VillageLevels
import levels.VillageLevels.LevelType
import motion.ClipMotion
import motion.Motion
import motion.PoseMotion
import overlay.Overlay
import random.Randoms
import scene.SceneActions
import script.Actor
import sound.SoundLibrary
import village.VillageArena
import kotlin.math.abs

/**
 * A village animal: a Spine actor that lives on the village levels ([levelId]), walks between
 * them, takes poses and, left to itself, follows a random life of its own
 * ([startRandomActivity]). Its skeleton is the asset [assetName] ("dog", "cat", ...).
 */
abstract class Animal(arena: VillageArena) : ActorAnimal(arena) {
    /**
     * The level the animal is on (undefined before it was placed).
     */
    var levelId: LevelId = LevelId.undefined

    /**
     * The gait folder of its walk clips: "walk" or "run".
     */
    var gaitName: String
        get() = baseAnimationName
        set(value) {
            baseAnimationName = value
        }

    /**
     * The half cycle of the walk clip the next walk starts on (see [app.village.move.SetStepScript]).
     */
    var step = 0

    /**
     * Walks ease in and out (see [AnimalWalkActivity.setSmooth]).
     */
    var smoothWalk = false

    var pose = Pose.STAND
        private set

    /**
     * Walking speed in world units per second; running is [RUN_FACTOR] times as fast.
     */
    var walkSpeed = 80f

    /**
     * The way the animal turns to when it is free to choose.
     */
    var preferredDirection = 0

    /**
     * Another level the animal is drawn as if it walked on (see [WalkThroughActivity]).
     */
    var levelOverride: Overlay? = null
        set(value) {
            field = value
            pseudoZ = value?.depthZ(root) ?: Float.NaN
        }

    /**
     * The actor the animal is busy with in an interaction (grandma milking the cow).
     */
    var partner: ActorAnimal? = null

    private var line: VillageLevels? = null
    private var lifeOn = false
    private var sounds: SoundLibrary? = null

    val root: SpineTimeline
        get() = getArena().root

    init {
        setBoundsAnimation(Pose.STAND.idleClip)
        // Animals walk locked to their walk cycle; nothing coasts.
        motion.mode = Inertia.NO_INERTIA
    }

    // region Levels

    fun levels(): VillageLevels = root.find(levelId) ?: root.defaultLevels()

    fun getLevel(): LevelId = levelId

    val route: arena.LevelRoute
        get() = root.routeOf(levelId)

    /**
     * The level a path leads to from the animal's level, 3 up or 4 down; null where none does.
     */
    fun levelWithDirection(verticalDirection: Int): VillageLevels? = root.neighbour(levelId, verticalDirection)

    /**
     * As [levelWithDirection], for a path that must exist: throws where none leads that way.
     */
    fun findLevel(verticalDirection: Int): VillageLevels {
        return checkNotNull(levelWithDirection(verticalDirection)) {
            "no level ${DirectionUtils.label(verticalDirection)} from ${levelId.label} for $name"
        }
    }

    /**
     * How long the animal is out of sight when it goes round to level [next] off screen: the
     * walk over the depth between the levels, plus crossing [OFFSCREEN_WALK_MS].
     */
    fun transitionTimeMs(next: LevelId): Long {
        val to = root.find(next) ?: return OFFSCREEN_WALK_MS
        val dz = abs(to.depthZ() - levels().depthZ())
        return OFFSCREEN_WALK_MS + (dz / walkSpeed * 1000f).toLong()
    }

    /**
     * The wait between leaving the current level and appearing on [next]; none on the same level.
     */
    fun getEnterDelay(next: LevelId): Long {
        return if (next == levelId) 0L else transitionTimeMs(next)
    }

    /**
     * The x where the animal walks off its level going [direction].
     */
    fun targetX(direction: Int): Float = levels().edgeX(direction)

    /**
     * Just out of sight on side [direction] at the animal's depth.
     */
    fun offscreenX(direction: Int): Float = getEdgeX(direction)

    /**
     * The world x of the view's edge on side [direction] at depth [z].
     */
    fun edgeWorldX(direction: Int, z: Float): Float {
        val p = landscape.getProjector()
        return p.screenToWorldX(if (direction == 1) 0f else 2f * p.centerX, z)
    }

    /**
     * True while the animal stands in view on its level.
     */
    val isPlanted: Boolean
        get() = isShown && isVisible && levelId != LevelId.undefined

    /**
     * Readies the animal to appear: a level to stand on and an active skeleton.
     */
    fun prepare() {
        if (levelId == LevelId.undefined) {
            setZone(homeLevel())
        }
        if (!isShown) {
            activate()
            setPose(pose)
        }
    }

    /**
     * The walk's speed scale: the gait's own and the global speed setting.
     */
    val speedFactor: Float
        get() = scaleFactor() * Settings.speed

    /**
     * Walking speed of the current gait, in world units per second.
     */
    val gaitSpeed: Float
        get() = (if (gaitName == "run") walkSpeed * RUN_FACTOR else walkSpeed) * scaleFactor()

    // endregion

    // region Lines (the ground the animal stands on)

    fun setLayer(layer: VillageLevels) {
        line = layer
        levelId = layer.levelType
        worldZ = layer.depthZ()
    }

    fun currentLine(): VillageLevels = line ?: levels()

    fun isPlaced(): Boolean = isShown && levelId != LevelId.undefined

    /**
     * Puts the animal on its line, inside the line's x range, and shows it.
     */
    fun place() {
        val l = currentLine()
        val range = l.xRange()
        worldX = worldX.coerceIn(range.start, range.end)
        worldZ = l.depthZ()
        reveal()
    }

    /**
     * Goes on after a rest: up on its feet and shown.
     */
    fun resume() {
        if (pose != Pose.STAND) setPose(Pose.STAND)
        reveal()
    }

    /**
     * Comes into view when it is out of it: from just beyond the edge behind it.
     */
    fun enter() {
        if (isVisible && isShown) return
        worldX = offscreenX(DirectionUtils.opposite(direction))
        worldZ = currentLine().depthZ()
        reveal()
    }

    // endregion

    // region Zones

    /**
     * Moves the animal to the level [zone] (the arena's zones are the levels).
     */
    fun setZone(zone: LevelType) {
        line = null
        levelId = zone
        worldZ = levels().depthZ()
    }

    /**
     * The part of the animal's level that is in view, kept half a body in from each end (the
     * middle of the view when the level is out of it).
     */
    fun getZoneRange(): Range {
        val level = levels().xRange()
        val z = levels().depthZ()
        val half = width / 2f
        val start = maxOf(level.start, edgeWorldX(1, z)) + half
        val end = minOf(level.end, edgeWorldX(2, z)) - half
        if (start > end) return Range((edgeWorldX(1, z) + edgeWorldX(2, z)) / 2f)
        return Range(start, end)
    }

    fun getWalkRange(): Range = getZoneRange()

    /**
     * Where the animal belongs on its level; its whole zone unless it has a home.
     */
    open fun getHomeRange(): Range = getZoneRange()

    /**
     * Places the animal at a random x of its zone and shows it.
     */
    fun placeInZone() {
        if (levelId == LevelId.undefined) {
            setZone(homeLevel())
        }
        worldZ = levels().depthZ()
        worldX = Randoms.inRange(getZoneRange())
        reveal()
    }

    /**
     * True when there is room ahead for a few steps within its walk range.
     */
    open fun canWalk(): Boolean {
        if (!isPlaced()) return false
        val range = getWalkRange()
        val ahead = worldX + DirectionUtils.sign(direction) * getWalkDistance()
        return ahead >= range.start && ahead <= range.end
    }

    val width: Float
        get() = bounds.width * scale

    // endregion

    // region Poses

    /**
     * The step that takes the animal into [pose].
     */
    open fun createController(pose: Pose): Motion = PoseMotion(pose)

    fun createPoseActivity(pose: Pose): Actor = createController(pose).toStep()

    /**
     * Puts the animal into [pose] at once, holding the pose's idle clip.
     */
    fun setPose(pose: Pose) {
        this.pose = pose
        isStanding = pose == Pose.STAND
        if (spine.isLoaded) {
            playAnimationOnTrack(0, pose.idleClip, true)
        }
    }

    /**
     * Records the pose a pose step has taken the animal into.
     */
    fun poseTaken(pose: Pose) {
        this.pose = pose
        isStanding = pose == Pose.STAND
    }

    fun resetPose() {
        setPose(Pose.STAND)
    }

    /**
     * Plays clip [name] on [track] now.
     */
    fun playAnimation(track: Int, name: String, loop: Boolean): rs.lib.mp.spine.SpineTrackEntry {
        return playAnimationOnTrack(track, name, loop)
    }

    // endregion

    // region Life

    /**
     * Shows the animal, activating its skeleton if it was parked.
     */
    fun reveal() {
        if (!isShown) {
            activate()
            playAnimationOnTrack(0, pose.idleClip, true)
        }
        isVisible = true
    }

    /**
     * Stops what it does: the script, the activity and the motion; the animal is parked out of
     * sight, standing. Its own life, if it has one, takes over when the next script ends.
     */
    override fun reset() {
        super.reset()
        motion.stop()
        motion.mode = Inertia.NO_INERTIA
        partner = null
        levelOverride = null
        deactivate()
        pose = Pose.STAND
        isStanding = true
    }

    /**
     * Starts the animal's own life: the script of [createRandomActivity], started again after a
     * while each time it ends by itself.
     */
    fun startRandomActivity() {
        lifeOn = true
        load { runLife() }
    }

    private fun runLife() {
        if (!lifeOn || isDisposed) return
        runScript(createRandomActivity()) { s ->
            if (lifeOn && !s.isCancelled) {
                val pause = SceneActions("${name}_rest")
                pause.waitFor(Randoms.nextDelay(LIFE_PAUSE_MIN_MS, LIFE_PAUSE_MAX_MS))
                runScript(pause) { p -> if (!p.isCancelled) runLife() }
            }
        }
    }

    /**
     * A script that took the animal from its life (a scene asking for it) hands it back when it
     * ends by itself.
     */
    override fun runScript(script: Actor, onFinish: ((Actor) -> Unit)?) {
        super.runScript(script) { s ->
            onFinish?.invoke(s)
            if (lifeOn && !s.isCancelled && this.script == null) runLife()
        }
    }

    /**
     * The script of the animal's random life.
     */
    protected abstract fun createRandomActivity(): Actor

    /**
     * The test run of the "test_<animal>" command: in the middle of its test level the animal
     * walks a little both ways and takes each of its poses.
     */
    open fun test() {
        setZone(testLevel())
        worldX = getZoneRange().getCenter()
        reveal()
        runScript(TestScript())
    }

    /**
     * The level the animal lives on when nothing placed it elsewhere.
     */
    open fun homeLevel(): LevelType = LevelType.ABOVE_ROAD

    /**
     * Whether the animal goes to level [level] on its own.
     */
    open fun canLiveOn(level: LevelId): Boolean = true

    /**
     * The level the test runs on.
     */
    protected open fun testLevel(): LevelType = homeLevel()

    /**
     * The poses the animal can take besides standing.
     */
    open fun poses(): List<Pose> = emptyList()

    /**
     * Idle clips the animal plays now and then while standing.
     */
    open fun idleClips(): List<String> = emptyList()

    /**
     * The step that plays idle clip [clip] (the cow's moo also plays its sound).
     */
    open fun idleMotion(clip: String): Motion = ClipMotion(clip)

    /**
     * Starts going to activity [id]; the scene that runs it enters it.
     */
    fun startActivity(id: String) {
        if (activity != id && goingActivity != id && hasActivity()) {
            resetActivity()
        }
        if (activity != id) {
            goingActivity = id
        }
    }

    fun soundController(): SoundLibrary {
        return sounds ?: SoundLibrary(landscape.renderer.ticker).also { sounds = it }
    }

    // endregion

    override fun toString(): String = "$name(level=${levelId.label}, x=$worldX, z=$worldZ, direction=$direction)"

    /**
     * Walks 150 each way from the middle and takes every pose for two seconds.
     */
    private inner class TestScript : AnimalWalkScript("${name}_test") {
        override fun runActivity() {
            val x = worldX
            setPose(Pose.STAND)
            for (d in intArrayOf(2, 1)) {
                addActivity(GoTargetActivity(LevelSpan(x + DirectionUtils.sign(d) * 150f, levelId)))
            }
            for (p in poses()) {
                setPose(p)
                waitFor(2000L)
            }
            setPose(Pose.STAND)
            for (clip in idleClips()) {
                add(idleMotion(clip).toStep())
            }
        }
    }

    companion object {
        const val RUN_FACTOR = 2.5f
        private const val OFFSCREEN_WALK_MS = 4000L
        private const val LIFE_PAUSE_MIN_MS = 3000L
        private const val LIFE_PAUSE_MAX_MS = 12000L
    }
}
