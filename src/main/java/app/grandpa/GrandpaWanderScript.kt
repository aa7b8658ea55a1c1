/*
 * Runs grandpa's idle life in the village. On each update, a rare roll cancels the horse's current
 * sequence and starts a fresh step sequence, and a new wander script is handed to grandpa when
 * that sequence ends. Otherwise a chain of chances starts a village scene, a pending script, a pig
 * chase, a level-dependent task or a randomly picked script. When nothing starts, or grandpa is
 * still resting or interacting, the script only waits out his idle timer, which updateIdle
 * advances. After a real script end, onScriptEnd may divert into a UFO abduction before finishing
 * the step.
 */
package app.grandpa

import app.horse.HorseSequenceScript
import app.horse.HorseStepScript
import levels.VillageLevels
import app.script.WrapAction
import ufo.AbductionScene
import ufo.Ufo
import app.village.task.MidAreaTask
import app.village.task.RoadTask
import app.village.task.VillageTask
import app.village.task.WideAreaTask
import rs.core.logMessage
import grandfather.AxeScript
import grandfather.SpadeScript
import random.RandomSource

class GrandpaWanderScript : ScriptBase("grandpa_wander") {

    /**
     * These getters read the village on every access, so they always follow the walk area, horse
     * and pig it currently holds.
     */
    private val walkArea
        get() = this.village.walkArea

    private val grandpaActor: Grandpa
        get() = this.actor as Grandpa

    private val horse
        get() = this.village.horse

    private val pig
        get() = this.village.pig

    override fun onUpdate() {
        val horse = this.village.horse
        val script = horse.script
        // keep is false only when the horse runs a HorseSequenceScript that reports it can
        // restart. Any other horse script, or none, blocks the horse branch, as does a failed 5%
        // roll; both cases fall through to chooseAndStart.
        val keep = if (script is HorseSequenceScript) !script.canRestart() else true
        if (RandomSource.Default.nextFloat() < 0.05f && !keep) {
            this.horse.cancelScript()
            val ms = HorseSequenceScript()
            val hs = HorseStepScript()
            hs.setActor(this.horse)
            hs.setup()
            ms.playScript(hs)
            // Grandpa's wandering restarts only if the horse sequence was not cancelled and
            // grandpa is not disposed; a cancelled sequence leaves grandpa as he is.
            this.horse.startScript(ms) {
                if (!it.isCancelled && !this.grandpaActor.isDisposed) {
                    val next: ScriptBase = GrandpaWanderScript()
                    this.grandpaActor.runScript(next)
                    next.begin()
                }
            }
        }
        else {
            chooseAndStart()
        }
    }

    private fun chooseAndStart() {
        // Nothing is chosen while the idle timer runs or grandpa is interacting; both cases drop
        // to idle() at the end. Once past this check, resetIdle runs before any choice, even one
        // that ends in idle().
        if (!this.grandpaActor.idleTimer.isRunning() && !this.grandpaActor.isInteracting()) {
            this.grandpaActor.resetIdle()
            // Scenes are tried only while grandma is hidden. Each roll is independent and tried in
            // order, so later ones are reached less often: the road scene has 0.95 × 0.05 ≈ 4.75%
            // overall. The winter roll is taken even outside winter.
            if (!this.village.grandma.isVisible) {
                val c = RandomSource.Default
                if (c.nextFloat() < 0.05f) {
                    this.village.startVisitScene()
                    return
                }
                if (c.nextFloat() < 0.05f) {
                    this.village.startRoadScene()
                    return
                }
                if (c.nextFloat() < 0.05f) {
                    this.village.startYardScene()
                    return
                }
                if (c.nextFloat() < 0.1f && this.season() == "winter") {
                    this.village.startWinterScene()
                    return
                }
            }
            val c = RandomSource.Default
            if (c.nextFloat() < 0.02f && this.grandpaActor.hasPendingScript()) {
                this.switchTo(this.grandpaActor.pendingScript())
                return
            }
            if (c.nextFloat() < 0.02f && !this.pig.isBusy()) {
                this.switchTo(PigPursuitScript())
                return
            }
            // && binds tighter than ||, so each task gets its own 2% roll and is tried only if
            // that roll passes. A task that passes its roll but cannot start lets the next task
            // roll. Road and wide are rolled only if the mid attempt returned false.
            if (c.nextFloat() < 0.02f && tryStartMidTask() || c.nextFloat() < 0.02f && tryStartRoadTask() || c.nextFloat() < 0.02f && tryStartWideTask()) {
                return
            }
            val next = this.pickRandomScript()
            if (next != null) {
                logMessage("Next script randomised for " + this.actor.name + " id=" + next.id)
                next.setActor(this.grandpaActor)
                next.restart()
                this.switchTo(next)
                return
            }
            idle()
            return
        }
        idle()
    }

    /** Set while the script only waits out grandpa's rest; it then picks again instead of ending. */
    private var idling = false

    /**
     * The next onScriptEnd sees this flag, clears it and returns without finishing the step or
     * rolling for the UFO.
     */
    private fun idle() {
        idling = true
        this.waitIdle()
    }

    /**
     * Allows the wide-area task on ABOVE_ROAD and TREE levels always, on BENCH with an 80% roll
     * and on BACKYARD with a 10% roll; other levels return false without rolling. The task is
     * prepared and set on grandpa before its target is checked, and an unreachable target clears
     * it again. When the wrapped runner ends, grandpa is released and his task cleared.
     */
    private fun tryStartWideTask(): Boolean {
        if (this.walkArea.levelType() != VillageLevels.LevelType.ABOVE_ROAD && this.walkArea.levelType() != VillageLevels.LevelType.TREE
            && (this.walkArea.levelType() != VillageLevels.LevelType.BENCH || !(RandomSource.Default.nextFloat() < 0.8f))
            && (this.walkArea.levelType() != VillageLevels.LevelType.BACKYARD || !(RandomSource.Default.nextFloat() < 0.1f))
        ) {
            return false
        }
        val task: VillageTask = WideAreaTask(this.grandpaActor, this.walkArea)
        task.prepare()
        this.grandpaActor.setTask(task)
        if (this.walkArea.canReach(task.target())) {
            this.grandpaActor.setTarget(task.target())
            this.runAction(WrapAction(task.Runner())) {
                this.grandpaActor.release()
                this.grandpaActor.setTask(null)
            }
            return true
        }
        this.grandpaActor.setTask(null)
        return false
    }

    /**
     * Same flow as tryStartWideTask, but here ABOVE_ROAD always qualifies, TREE needs an 80% roll
     * and BACKYARD a 10% roll. The task is also activated after grandpa gets its target and before
     * its runner starts.
     */
    private fun tryStartMidTask(): Boolean {
        if (this.walkArea.levelType() != VillageLevels.LevelType.ABOVE_ROAD
            && (this.walkArea.levelType() != VillageLevels.LevelType.TREE || !(RandomSource.Default.nextFloat() < 0.8f))
            && (this.walkArea.levelType() != VillageLevels.LevelType.BACKYARD || !(RandomSource.Default.nextFloat() < 0.1f))
        ) {
            return false
        }
        val task = MidAreaTask(this.grandpaActor, this.walkArea)
        task.prepare()
        this.grandpaActor.setTask(task)
        if (this.walkArea.canReach(task.target())) {
            this.grandpaActor.setTarget(task.target())
            task.activate()
            this.runAction(WrapAction(task.Runner())) {
                this.grandpaActor.release()
                this.grandpaActor.setTask(null)
            }
            return true
        }
        this.grandpaActor.setTask(null)
        return false
    }

    /**
     * Same flow again, limited to ABOVE_ROAD and with no roll of its own.
     */
    private fun tryStartRoadTask(): Boolean {
        if (this.walkArea.levelType() != VillageLevels.LevelType.ABOVE_ROAD) {
            return false
        }
        val task: VillageTask = RoadTask(this.grandpaActor, this.walkArea)
        task.prepare()
        this.grandpaActor.setTask(task)
        if (this.walkArea.canReach(task.target())) {
            this.grandpaActor.setTarget(task.target())
            this.runAction(WrapAction(task.Runner())) {
                this.grandpaActor.release()
                this.grandpaActor.setTask(null)
            }
            return true
        }
        this.grandpaActor.setTask(null)
        return false
    }

    /**
     * A new array is built on every call, so each build draws a new random argument for
     * GrandpaLookScript. GrandpaChoreScript and GrandpaRestScript appear once per listed index.
     */
    override fun createScripts(): Array<ScriptBase> {
        return arrayOf(
            GrandpaSingleAction(0), GrandpaSingleAction(1), GrandpaSingleAction(2),
            GrandpaWanderScene(),
            GrandpaChoreScript(0), GrandpaChoreScript(3), GrandpaChoreScript(1), GrandpaChoreScript(2),
            GrandpaBenchScene(),
            GrandpaReadingScript(),
            WellScript(),
            SpadeScript(),
            AxeScript(),
            GrandpaStretchScript(),
            GrandpaFenceScript(),
            GrandpaMailScript(),
            GrandpaLookScript(RandomSource.Default.nextInt(2)),
            GrandpaPipeScript(),
            GrandpaRestScript(0), GrandpaRestScript(3),
            GrandpaBirdScript(),
            GrandpaSweepScript(),
            GrandpaWaterScript(),
            GrandpaToolScript(),
            GrandpaWaveScript(),
            PigSleddingScript(), GrandpaShedScript(), GrandpaStoolScript(), GrandpaNapScript()
        )
    }

    /**
     * This advances the timer that chooseAndStart waits on; choosing resumes only once isRunning()
     * reports false.
     */
    override fun updateIdle() {
        this.grandpaActor.idleTimer.tick(this.elapsedTime)
    }

    /**
     * Also reached through prepareUfo. The UFO's going activity is set before the scene plays and
     * is cleared in the finish handler.
     */
    fun startUfoAbduction() {
        ufo.setGoingActivity("ufoAbduction")
        val s = AbductionScene()
        s.setAnimationName("ufo/default")
        this.playScript(s)

        // The finish handler resets grandpa after the abduction scene and reactions, and sends
        // the UFO away; a grandpa living his random life goes on with it (from the house).
        onFinish {
            // This is read before reset() so that resetting cannot change whether grandpa resumes
            // his random activity.
            val living = this.grandpaActor.isLiving()
            this.grandpaActor.reset()
            ufo.clearGoingActivity()
            ufo.dismiss()
            if (living) this.grandpaActor.startRandomActivity()
        }

        this.playAnimation("mini_scene/scratch_head")
        this.playAnimation("reaction/nevermind")
        finishStep()
    }

    override fun onScriptEnd() {
        if (idling) {
            idling = false
            return
        }
        // The abduction chance is a tenth of the UFO's own chance, so a ufo.chance() of 0.5 gives
        // a 5% roll. No abduction starts while the UFO is busy.
        if (RandomSource.Default.nextFloat() < ufo.chance() * 0.1f && !ufo.isBusy()) {
            startUfoAbduction()
        }
        else {
            finishStep()
        }
    }

    val ufo: Ufo
        get() = this.village.ufo

    /**
     * Runs [part] (grandpa's side of an interaction) as the whole script: it ends with the part.
     */
    fun addPart(part: script.Actor) {
        queueFinalScript(part)
    }

    /**
     * Prepares the script to start with the UFO abduction.
     */
    fun prepareUfo() {
        startUfoAbduction()
    }
}
