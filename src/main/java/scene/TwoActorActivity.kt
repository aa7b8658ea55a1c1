package scene

import action.Pause
import app.village.move.Done
import arena.ActorAnimal

/**
 * A scene played by two scripts at once, side A and side B (usually one actor each).
 *
 * Each side's script hands its drained queue to the scene ([SceneActions.setQueueFiller]); the
 * scene fills it through that side's hook, [fillScriptA] or [fillScriptB]. A hook that queues
 * nothing is asked again on a later frame, the next time the side's script looks at its empty
 * queue. Steps a hook pushed to the side's [SceneActions.nextQueue] run once its queue has
 * drained, before the hook is asked again.
 *
 * The sides take turns through the shared counter [step] (also [getCounter]), which the hooks
 * raise. A round ends when the counter has gone up by 2 since the round began: the round counter
 * [getRound] goes up, then [nextPhase] runs. No hook runs before both sides are bound; [onEnter]
 * runs just before the first one. The sides meet at the [Pause] steps the hooks queue: each ends
 * once the other side has reached as many (or has left).
 *
 * A side leaves when its script ends (finished, cancelled, or [SceneActions.leave]) or when it
 * asks to ([SceneActions.exitScene], e.g. by a [Done] step): its script then fills its queue
 * itself again. Once both sides have left, the scene is over and, if it had begun, [onLeave] runs
 * once.
 */
open class TwoActorActivity(a: SceneActions?, b: SceneActions?, startMode: StartMode) {
    /**
     * Which of the two scripts are handed to the scene when it is built; a side that is not
     * joins later with [SceneActions.joinScene].
     */
    enum class StartMode {
        BOTH,
        A,
        B
    }

    private var sideA: SceneActions? = a
    private var sideB: SceneActions? = b
    private var boundA = false
    private var boundB = false
    private var leftA = false
    private var leftB = false
    private var entered = false
    private var left = false
    private var roundStart = 0
    private val pauses = IntArray(2)
    private val players = ArrayList<ActorAnimal>()

    /**
     * The shared turn counter. Each side's hook raises it by one when it takes its turn.
     */
    var step = 0

    /**
     * The number of rounds played so far; a round is two raises of [step].
     */
    private var round = 0

    init {
        if (startMode != StartMode.B) a?.let { bind(it, true) }
        if (startMode != StartMode.A) b?.let { bind(it, false) }
    }

    /**
     * Side A's script.
     */
    val a: SceneActions
        get() = checkNotNull(sideA) { "side A of ${this::class.simpleName} has not joined" }

    /**
     * Side B's script.
     */
    val b: SceneActions
        get() = checkNotNull(sideB) { "side B of ${this::class.simpleName} has not joined" }

    fun getCounter(): Int = step

    fun setCounter(value: Int) {
        step = value
    }

    fun getRound(): Int = round

    /**
     * True once both sides have left and [onLeave] has run.
     */
    fun isOver(): Boolean = left

    // region Sides

    /**
     * Binds [script] to the scene on the side it belongs to. Returns false when it belongs to
     * neither side or the scene is over.
     */
    fun join(script: SceneActions): Boolean {
        if (left) return false
        val side = sideOf(script) ?: return false
        if (side) {
            if (boundA) return sideA === script
            sideA = script
        } else {
            if (boundB) return sideB === script
            sideB = script
        }
        bind(script, side)
        findPartner(!side)?.let { join(it) }
        return true
    }

    /**
     * The side [script] plays: true for A, false for B, null for neither. A scene built from two
     * scripts knows them by identity.
     */
    protected open fun sideOf(script: SceneActions): Boolean? = when {
        script === sideA -> true
        script === sideB -> false
        else -> null
    }

    /**
     * The running script that should play side A (true) or B (false) and has not joined yet, if
     * the scene can find it.
     */
    protected open fun findPartner(sideA: Boolean): SceneActions? = null

    private fun bind(script: SceneActions, side: Boolean) {
        if (side) boundA = true else boundB = true
        script.enterScene(this) { fill(it) }
        (script.performer as? ActorAnimal)?.let {
            it.setInScene(true)
            players.add(it)
        }
        script.onDone { sideEnded(side) }
    }

    private fun sideEnded(side: Boolean) {
        if (side) leftA = true else leftB = true
        if (leftA && leftB && !left) {
            left = true
            players.forEach { it.setInScene(false) }
            if (entered) {
                onLeave()
                ended()
            }
        }
    }

    // endregion

    // region Driver

    private fun fill(s: SceneActions) {
        if (left || s.isLeavingScene()) {
            s.releaseScene()
            if (!left) sideEnded(boundA && s === sideA)
            return
        }
        if (!entered) {
            if (!boundA) findPartner(true)?.let { join(it) }
            if (!boundB) findPartner(false)?.let { join(it) }
            if (!boundA || !boundB) return
            entered = true
            began()
            onEnter()
        }
        if (s.runNextQueue()) {
            adoptDone(s)
            return
        }
        if (boundA && s === sideA) fillScriptA(s) else if (boundB && s === sideB) fillScriptB(s) else return
        adoptDone(s)
        // A side left alone with nothing to play (its partner will take no turn again) finishes.
        if (s.childQueue().isEmpty() && (if (s === sideA) leftB else leftA)) s.finish()
        while (step - roundStart >= 2) {
            roundStart += 2
            round++
            nextPhase()
        }
    }

    /**
     * [Done] steps a hook queued make the script they were queued on leave the scene; at its
     * [Pause] steps the script meets the other side.
     */
    private fun adoptDone(s: SceneActions) {
        for (queued in s.childQueue()) {
            if (queued is Done) queued.bindScript(s)
            if (queued is Pause) queued.meeting = { meetAt(s === sideA) }
        }
    }

    /**
     * Counts a pause side A ([onA]) or B reached; the test returned is true once the other side
     * has reached as many pauses, or has left.
     */
    private fun meetAt(onA: Boolean): () -> Boolean {
        val side = if (onA) 0 else 1
        val count = ++pauses[side]
        return { (if (onA) leftB else leftA) || pauses[1 - side] >= count }
    }

    // endregion

    // region Hooks

    /**
     * Runs when both sides have joined, before [onEnter]; for the scene bases.
     */
    protected open fun began() {
    }

    /**
     * Runs once the scene is over, after [onLeave]; for the scene bases.
     */
    protected open fun ended() {
    }

    /**
     * Runs when both sides have joined, before the first side hook.
     */
    open fun onEnter() {
    }

    /**
     * Fills side A's drained queue.
     */
    open fun fillScriptA(s: SceneActions) {
        playTurn(s)
    }

    /**
     * Fills side B's drained queue.
     */
    open fun fillScriptB(s: SceneActions) {
        playStep(s)
    }

    /**
     * Side A's turn; by default a side with nothing to play finishes.
     */
    open fun playTurn(s: SceneActions) {
        s.finish()
    }

    /**
     * Side B's turn; by default a side with nothing to play finishes.
     */
    open fun playStep(s: SceneActions) {
        s.finish()
    }

    /**
     * Runs after each round, once [getRound] has gone up.
     */
    open fun nextPhase() {
    }

    /**
     * Runs once, when both sides have left a scene that had begun.
     */
    open fun onLeave() {
    }

    // endregion
}
