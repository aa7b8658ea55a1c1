package catwander

import animal.script.Animal
import animal.script.Pose
import arena.LevelRoute.LevelId
import cats.CatScript
import levels.VillageLevels.LevelType
import script.Actor
import village.VillageArena

/**
 * The village cat (orange; the second cat of a fight is black). It lives by the apple tree and
 * goes anywhere the paths lead; it sits, lies down, washes and stretches.
 */
class CatActor(arena: VillageArena) : Animal(arena) {
    init {
        name = "cat"
        assetName = "cat"
        atlasName = "cat"
        atlasPaths = arrayOf("cat.skel")
        defaultSkin = ORANGE
        setScale(0.18f)
        walkSpeed = 90f
    }

    fun setSecondary(value: Boolean) {
        defaultSkin = if (value) BLACK else ORANGE
        setSkin(defaultSkin)
    }

    override fun homeLevel(): LevelType = LevelType.TREE

    override fun canLiveOn(level: LevelId): Boolean = level != LevelType.ROAD && level != LevelType.BELOW_ROAD

    override fun poses(): List<Pose> = listOf(Pose.SIT, Pose.LIE)

    override fun idleClips(): List<String> = listOf("idle/wash", "idle/stretch", "idle/look")

    override fun createRandomActivity(): Actor = CatScript(this).also { it.setWander(true) }

    /**
     * What the cat is busy with inside its scene task ([partTask]), e.g. the idle it waits in;
     * without a scene task, the innermost script it runs.
     */
    fun runningScript(): scene.SceneActions? {
        val task = partTask?.takeIf { it.isRunning } ?: return runningScene()
        var found: scene.SceneActions? = null
        var step = task.runningStep()
        while (step is scene.SceneActions) {
            found = step
            step = step.runningStep()
        }
        return found
    }

    /**
     * Called by a scene task of the cat as it starts: the cat lets go of what held it before (a
     * release it was asked for is carried out) and is the task's: the task becomes its part
     * ([partTask]) and waits, asking itself again each frame, until its scene takes it.
     */
    fun release() {
        if (releasePending) fireRelease()
        val task = runningScene() ?: return
        partTask = task
        task.runAlongside(app.village.move.WaitAction())
    }

    @JvmName("setStandingFn")
    fun setStanding(value: Boolean) {
        isStanding = value
    }

    /**
     * Whether the cat is on its way to the state grandma's knitting asks of it ([requestState]).
     */
    fun hasPendingState(state: app.renlatec.KnitInteraction.KnitState): Boolean {
        return state == app.renlatec.KnitInteraction.KnitState.KNIT && goingActivity == CatScript.CLEW
    }

    /**
     * Sends the cat into [state]: to knit with grandma, it goes to play with her clew on the
     * bench. A cat that another scene holds (an activity it has not finished) stays where it is.
     */
    fun requestState(state: app.renlatec.KnitInteraction.KnitState) {
        val held = activity ?: goingActivity
        if (state != app.renlatec.KnitInteraction.KnitState.KNIT || held != null && isActivityActive(held)) return
        if (levelId != LevelType.BENCH) {
            // The clew path stays on the bench row: the cat comes onto it from the side, facing
            // right as the clew command sends it.
            direction = 2
            setZone(LevelType.BENCH)
        }
        val script = CatScript(this)
        script.setupClew()
        reveal()
        runScript(script)
    }

    /**
     * The cat's state in grandma's knitting: KNIT while it plays with her clew on the bench.
     */
    fun currentState(): app.renlatec.KnitInteraction.KnitState {
        return if (activity == CatScript.CLEW && isActivityActive(CatScript.CLEW)) {
            app.renlatec.KnitInteraction.KnitState.KNIT
        } else {
            app.renlatec.KnitInteraction.KnitState.WAIT
        }
    }

    companion object {
        private const val ORANGE = "orange"
        private const val BLACK = "black"
    }
}
