package grandma

import action.AnimAction
import app.grandpa.GrandmaKnitScene
import app.grandpa.GrandpaScene
import app.grandpa.NavPlaces
import app.renlatec.KnitInteraction
import app.village.move.MoveScript
import grandmother.GrandmaScript
import interaction.Interaction
import interactions.InteractionGrandmaCowMilk
import person.PersonPartScript
import rs.core.log
import scene.SceneActions
import script.Actor
import villagers.HumanActor
import village.VillageArena

/**
 * Grandma. Left alone she lives her random life: [startRandomActivity] runs a [GrandmaScript],
 * which picks what she does next (knitting, yoga, a rest or a nap on the bench). Commands run one
 * script with [runAction]; while she plays an exclusive part of an interaction a new script waits
 * as her pending script. [reset] stops what she does, except a scene of hers that must not be cut
 * off: that one ends by itself.
 */
class Grandma(arena: VillageArena) : HumanActor(arena) {
    private var randomLife = false
    private var interaction: Interaction? = null
    private var pending: Actor? = null

    init {
        name = NAME
        assetName = NAME
        atlasName = NAME
        atlasPaths = arrayOf("$NAME.skel")
        setBoundsAnimation("idle/default")
    }

    // region Activities

    /**
     * Starts grandma's random life.
     */
    fun startRandomActivity() {
        if (isDisposed) return
        randomLife = true
        load {
            // Out of sight she is indoors: her life begins at the house door.
            if (!isVisible) {
                setWorldPositionXZ(NavPlaces(getArena()).getPoint(GrandpaScene.HOUSE_DOOR).toVec())
                setNodeId(GrandpaScene.HOUSE_DOOR)
            }
            reveal()
            runScript(GrandmaScript()) { ended -> onLifeScriptEnded(ended) }
        }
    }

    /**
     * Runs [script] now, or, while grandma plays an exclusive part, keeps it as her pending
     * script. Her random life goes on after it. A script given before grandma has loaded runs
     * once she has.
     */
    fun runAction(script: Actor) {
        if (isHeld()) {
            pending = script
            return
        }
        load {
            reveal()
            runScript(script) { ended -> onLifeScriptEnded(ended) }
        }
    }

    fun hasPendingScript(): Boolean = pending != null

    /**
     * Takes the pending script.
     */
    fun pendingScript(): Actor {
        val script = checkNotNull(pending) { "grandma has no pending script" }
        pending = null
        return script
    }

    private fun isHeld(): Boolean {
        val part = script as? PersonPartScript ?: return false
        return part.isRunning && part.isExclusive()
    }

    private fun onLifeScriptEnded(ended: Actor) {
        if (!randomLife || isDisposed || ended.isCancelled) return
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

    /**
     * Grandma knits on the bench while the cat plays with her clew; [repeat] holds the flags the
     * knitting is started with.
     */
    fun startClew(repeat: UInt) {
        val part = PersonPartScript(GrandmaKnitScene.GrandmaKnitFactory())
        part.setFlags(repeat)
        part.setActivityName(KNIT_ACTIVITY)
        runAction(part)
    }

    /**
     * Grandma goes to milk the cow: the cow is asked for its milking activity and grandma sits
     * down beside it and milks until the milking is over.
     */
    fun milk() {
        val cow = getArena().cow
        // The cow is asked once it has loaded and its life (the script that answers) runs.
        cow.load {
            runAction(Milking(InteractionGrandmaCowMilk(this, cow)))
        }
    }

    /**
     * Grandma's side of the milking: she goes to the milking place beside the cow, waits for it,
     * at most [MILK_WAIT_SECONDS], and milks while the cow stands there.
     */
    private inner class Milking(private val milking: InteractionGrandmaCowMilk) : Scene("grandma_milk") {
        private var sitting = false
        private var ending = false

        override fun doPlay() {
            setInteraction(milking)
            if (!milking.start()) {
                finishScene()
                return
            }
            add(MoveScript(milking.milkingPoint()))
            addCallback { body().direction = MILK_FACING }
        }

        override fun onEnter() {
            if (ending) return
            when {
                milking.isFinished -> end()
                milking.isCowReady() -> {
                    playAnimation(if (sitting) "milk/default" else "milk/start")
                    sitting = true
                }
                elapsedTime >= MILK_WAIT_SECONDS -> end()
                else -> waitFor(MILK_WAIT_STEP_MS)
            }
        }

        private fun end() {
            ending = true
            milking.finish()
            if (sitting) playAnimation("milk/end")
            finishScene()
        }

        override fun onExit() {
            milking.finish()
            if (currentInteraction() === milking) setInteraction(null)
        }
    }

    /**
     * Grandma takes up activity [id].
     */
    fun startActivity(id: String) {
        if (activity == id) return
        if (activity != null || goingActivity != null) {
            resetActivity()
        }
        activity = id
    }

    /**
     * Grandma takes part in [value] until it is cleared with null.
     */
    fun setInteraction(value: Interaction?) {
        interaction = value
    }

    fun currentInteraction(): Interaction? = interaction

    /**
     * Grandma's state in her knitting with the cat: KNIT while she knits with it, WAIT otherwise.
     */
    fun currentState(): KnitInteraction.KnitState {
        return if (interaction is KnitInteraction) KnitInteraction.KnitState.KNIT else KnitInteraction.KnitState.WAIT
    }

    /**
     * Stops what she does; her random life and her pending script go on after it. The interaction
     * and the activity are cleared, and the script she runs unless her scene must not be cut off.
     */
    override fun reset() {
        interaction = null
        if (isHeldByScene()) {
            resetActivity()
        } else {
            super.reset()
        }
        baseAnimationName = "walk"
        motion.stop()
    }

    /**
     * True when a scene in the script grandma runs must not be cut off now.
     */
    private fun isHeldByScene(): Boolean {
        var step: Actor? = script
        while (step != null) {
            if (step is Scene && step.isRunning && !step.allowsInterruption()) return true
            step = (step as? SceneActions)?.runningStep()
        }
        return false
    }

    // endregion

    // region Looks

    /**
     * Shows grandma, ready to play.
     */
    fun reveal() {
        if (!isShown) activate()
        isVisible = true
    }

    /**
     * Grandma stands on the ground, in her idle pose.
     */
    fun resetPose() {
        worldY = 0f
        isStanding = true
        if (spine.isLoaded) setAnimation(0, IDLE, true)
    }

    /**
     * Plays grandma's basic clips once each, standing at the bench; then her life goes on.
     */
    fun test() {
        reveal()
        setWorldPositionXZ(NavPlaces(getArena()).getPoint(BenchGrandma.BENCH_NODE).toVec())
        setNodeId(BenchGrandma.BENCH_NODE)
        val script = SceneActions("grandma_test")
        for (clip in TEST_CLIPS) {
            script.add(AnimAction(clip))
        }
        runScript(script) { ended -> log("grandma: test done"); onLifeScriptEnded(ended) }
    }

    // endregion

    companion object {
        const val NAME = "grandma"

        /** The activity of knitting on the bench. */
        const val KNIT_ACTIVITY = "activity_knit"

        /** Grandma milks facing right, towards the cow. */
        private const val MILK_FACING = 2
        private const val MILK_WAIT_SECONDS = 30f
        private const val MILK_WAIT_STEP_MS = 500L

        private const val IDLE = "idle/default"
        private val TEST_CLIPS = arrayOf("idle/default", "walk/default", "walk/turn", "bench/start", "bench/end")
    }
}
