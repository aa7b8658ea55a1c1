package livestock

import animal.script.Animal
import arena.ActorAnimal
import base.DirectionUtils
import common.Range
import gait.GaitSettings
import levels.VillageLevels.LevelType
import random.Randoms
import rs.lib.mp.spine.SpineObject
import village.VillageArena

/**
 * A farm animal of the backyard (the cow): an [Animal] set up from its asset folder and
 * skeleton files, with a gait of its own, a head that grazes ([grazeConfig]), a timer that
 * plays its idle tracks (a swishing tail) on track 1, a fence (its walk range) it does not walk
 * out of, and requests from other actors (grandma's milking) answered by its running script.
 */
abstract class LivestockActor(arena: VillageArena) : Animal(arena) {
    /**
     * The clips the grazing head plays.
     */
    class GrazeConfig {
        var eatTracks: Array<String> = emptyArray()
            private set
        var eatUpTracks: Array<String> = emptyArray()
            private set

        fun setEatTracks(tracks: Array<String>) {
            eatTracks = tracks
        }

        fun setEatUpTracks(tracks: Array<String>) {
            eatUpTracks = tracks
        }
    }

    /**
     * The world the animal stands in.
     */
    inner class Environment {
        fun shadowColor(): Int = getArena().getShadowColor()
    }

    private val grazing = GrazeConfig()
    private val defaultGait = GaitSettings()
    private var timerRunning = false
    private var timerLeft = 0f

    /**
     * True while the animal is carried off (by the UFO) and cannot do anything else.
     */
    var isAbducted = false

    private val timerTick: (Float) -> Unit = { dt -> advanceTimer(dt) }

    fun setKind(value: String) {
    }

    /**
     * The asset folder: the skeleton archive and atlas are named after it.
     */
    fun setSpineDir(dir: String) {
        assetName = dir
        atlasName = dir
    }

    fun setSkeletonFiles(files: Array<String>) {
        atlasPaths = files
    }

    /**
     * The clip the animal is measured in (its bounds).
     */
    fun setDefaultAnimation(name: String) {
        setBoundsAnimation(name)
    }

    @JvmName("setDefaultSkinBridge")
    fun setDefaultSkin(skin: String) {
        defaultSkin = skin
    }

    fun setDefaultDirection(value: Int) {
        direction = value
    }

    @JvmName("setWalkSpeedBridge")
    fun setWalkSpeed(speed: Float) {
        walkSpeed = speed
    }

    @JvmName("setGoingActivityBridge")
    fun setGoingActivity(id: String) {
        goingActivity = id
    }

    fun grazeConfig(): GrazeConfig = grazing

    fun spineObject(): SpineObject = spine

    fun environment(): Environment = Environment()

    /**
     * The animal's own gait settings (its walk).
     */
    fun gait(): GaitSettings = defaultGait

    /**
     * Walks with [gait] from now on; null goes back to the animal's own gait.
     */
    fun setGait(gait: GaitSettings?) {
        val settings = gait ?: defaultGait.takeIf { it.isEnabled }
        configOverride = settings?.config
        settings?.stepDistances?.let { setStepDistance(it.getCenter()) }
        settings?.stepOffsets?.let { setSideDistance(it.getCenter()) }
    }

    /**
     * The size of the model against the size its step distances are given for.
     */
    fun modelScale(): Float = scale / REFERENCE_SCALE

    fun levelType(): LevelType = levelId as? LevelType ?: LevelType.NONE

    /**
     * Animals rest at night.
     */
    fun isResting(): Boolean = isDark()

    fun isDisabled(): Boolean = isAbducted || !isLoaded

    /**
     * Stops or restarts grazing: an animal that stops takes its own gait again.
     */
    fun setGrazing(value: Boolean) {
        if (!value) setGait(null)
    }

    /**
     * Where to stand to meet [partner]: beside it, on the side the animal comes from; the
     * milking place (x 0) without one.
     */
    fun approachX(partner: ActorAnimal?): Float {
        if (partner == null) return 0f
        val side = if (worldX < partner.worldX) -1f else 1f
        return partner.worldX + side * (width / 2f + APPROACH_GAP)
    }

    /**
     * The x range in view at the animal's depth.
     */
    fun visibleRange(): Range = Range(edgeWorldX(1, worldZ), edgeWorldX(2, worldZ))

    /**
     * Runs [block] once the skeleton has loaded.
     */
    fun runWhenReady(block: (LivestockActor) -> Unit) {
        load { block(this) }
    }

    // region Requests

    /**
     * Whether the animal takes on the activity [request] another actor asks for.
     */
    open fun acceptsRequest(request: String): Boolean = false

    override fun acceptsActivity(activityId: String): Boolean {
        if (!acceptsRequest(activityId)) return false
        if (!isActivityActive(activityId)) {
            if (hasActivity()) resetActivity()
            goingActivity = activityId
        }
        return true
    }

    // endregion

    // region Skeleton and tracks

    /**
     * Sets the loaded skeleton up: skin, colours, events and gait.
     */
    protected open fun setupSkeleton() {
    }

    /**
     * The clips the timer plays on track 1.
     */
    open fun getTrackNames(): Array<String> = emptyArray()

    override fun onReady() {
        super.onReady()
        setupSkeleton()
        setGait(null)
    }

    fun setTimerRunning(value: Boolean) {
        if (timerRunning == value) return
        timerRunning = value
        val ticker = landscape.renderer.ticker
        if (value) {
            timerLeft = nextTrackDelay()
            ticker.onTick.add(timerTick)
        } else {
            ticker.onTick.remove(timerTick)
        }
    }

    /**
     * Stops the track timer (the animal is reset).
     */
    protected open fun resetTimer() {
        setTimerRunning(false)
    }

    private fun advanceTimer(dt: Float) {
        if (!isVisible || isDisposed || !landscape.isPlay) return
        keepInside()
        timerLeft -= dt
        if (timerLeft > 0f) return
        timerLeft = nextTrackDelay()
        val names = getTrackNames()
        if (names.isNotEmpty() && spine.isLoaded) {
            playAnimationOnTrack(1, Randoms.pick(names), false)
        }
    }

    /**
     * The animal is fenced in: a walk that takes it out of its walk range is stopped at the end
     * of the range, and its script goes on from there. Leaving the view is no such walk.
     */
    private fun keepInside() {
        val scene = script as? scene.SceneActions ?: return
        if (isAbducted || !isPlaced() || scene.runningStep() is animal.script.AnimalWalkScript.ExitOffscreenScript) return
        val range = getWalkRange()
        val out = (direction == 2 && worldX > range.end) || (direction == 1 && worldX < range.start)
        if (out && scene.hasQueued(1)) {
            worldX = worldX.coerceIn(range.start, range.end)
            motion.stop()
            scene.clearChildren()
        }
    }

    private fun nextTrackDelay(): Float = Randoms.range(TRACK_DELAY_MIN, TRACK_DELAY_MAX)

    // endregion

    override fun onShown() {
        super.onShown()
        setTimerRunning(true)
    }

    override fun reset() {
        super.reset()
        isAbducted = false
        setGait(null)
        resetTimer()
    }

    override fun dispose() {
        setTimerRunning(false)
        super.dispose()
    }

    override fun homeLevel(): LevelType = LevelType.BACKYARD

    override fun canLiveOn(level: arena.LevelRoute.LevelId): Boolean = level == LevelType.BACKYARD

    companion object {
        private const val REFERENCE_SCALE = 0.25f
        private const val APPROACH_GAP = 40f
        private const val TRACK_DELAY_MIN = 2f
        private const val TRACK_DELAY_MAX = 7f
        private const val IDLE_MIN_MS = 3000L
        private const val IDLE_MAX_MS = 15000L

        /**
         * How long a farm animal stands idle between its walks.
         */
        fun randomIdleDelay(): Long = Randoms.nextDelay(IDLE_MIN_MS, IDLE_MAX_MS)
    }
}
