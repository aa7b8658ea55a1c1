/*
 * Runs a patty-cake game between grandpa, driven by playTurn, and grandma, driven by playStep.
 * Both bump the shared step counter. Round 0 plays the start clip, and grandpa is also attached to
 * grandma and drawn behind her. Later rounds play clap clips that speed up with step, until
 * getRound reaches a threshold rolled once per scene; then both play confused and consolation
 * clips and finish. The alternate flag, also rolled once, picks clip variants and the extra dance
 * or random animations. The two setup classes read variant and zone in their init blocks, so
 * chooseVariant has to run before either setup is created for its picks to count.
 */
package app.renlatec

import script.Actor
import scene.SceneActions
import app.core.anim.AnimationAction
import action.Pause as PauseAction
import random.RandomSource as Dice
import app.grandpa.Grandpa
import app.grandpa.GrandpaScene
import random.Randoms
import app.random.WeightedChooser
import grandma.Grandma
import grandma.Scene
import base.DirectionUtils
import app.script.WrapAction
import village.ArenaActivity
import village.ActionGroup
import app.village.move.WaitAction
import levels.VillageLevels
import landscape.spine.TrackAnimation
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.floor

class RenlaTecScene(
    val grandpa: Grandpa,
    val grandma: Grandma
) : DuoScene(actorA = grandpa, actorB = grandma) {
    /**
     * Scene name that both actors are checked against to tell whether the game is running.
     */
    val PATTY_CAKE_ANIM = "patty_cake"
    /**
     * Grandpa's facing, 1 or 2 once chooseVariant runs; grandma gets the opposite direction.
     */
    var variant: Int = 2
        private set
    /**
     * Stays ABOVE_ROAD until chooseVariant rolls it; it picks the level for placement and the Y
     * offset from getRoadOffset.
     */
    private var zone = VillageLevels.LevelType.ABOVE_ROAD

    /**
     * Looked up on every read, so it follows the current zone.
     */
    val zoneLevel: VillageLevels
        get() = village.levels.find(zone)

    /**
     * The TREE zone shifts both actors 51 units in Y; every other zone uses 0.
     */
    private fun getRoadOffset(): Int = when (zone) {
        VillageLevels.LevelType.ABOVE_ROAD -> 0
        VillageLevels.LevelType.TREE -> 51
        else -> 0
    }

    /**
     * Number of rounds before the game ends. It is rolled once per scene, so every turn and step of
     * one game shares it.
     */
    private val threshold = Dice.nextIntInRange(5, 20)

    /**
     * Picks the confused/consolation animation variant, whether grandma dances and laughs,
     * and whether grandpa plays a random animation when the game ends.
     */
    private val alternate = Dice.nextFloat() < 0.7

    /**
     * Read by both actor scripts; grandpa's script uses it inverted.
     */
    val isAlternate: Boolean get() = alternate

    /**
     * Flips a coin for grandpa's facing, then picks the zone by weight, ABOVE_ROAD at 0.5 against
     * TREE at 0.4.
     */
    fun chooseVariant() {
        variant = if (Dice.nextBoolean()) 1 else 2
        val choice = WeightedChooser(
            Pair(0.5f, VillageLevels.LevelType.ABOVE_ROAD),
            Pair(0.4f, VillageLevels.LevelType.TREE)
        ).pick()
        this.zone = choice
    }

    // The clapping speeds up as the game goes on.
    private fun computeScale(): Float {
        // Both playTurn and playStep add to step, so each pair of calls counts as one turn.
        // For example, with threshold 10 and step 7: turns is 3, so the scale is (0.3 + 1) *
        // 1.5 = 1.95. At the start the scale is 1.5.
        val turns = floor(step / 2f)
        // When turns reaches threshold, the scale reaches (1 + 1) * 1.5 = 3.0, twice the starting
        // speed.
        return (turns / threshold + 1) * 1.5f
    }

    /**
     * Grandma is detached first, then grandpa is drawn just in front of grandma's body for the
     * consolation part.
     */
    private fun raiseOverGrandma(s: SceneActions) {
        grandpa.detach(grandma)
        s.view.pseudoZ = b.body.worldZ + 1f
    }

    private fun resetPseudoZ(s: SceneActions) {
        // Writes the same NaN that clearPseudoZ writes, undoing the depth set in round 0 or by
        // raiseOverGrandma.
        s.view.pseudoZ = Float.NaN
    }

    private fun finishPlayback(s: SceneActions) {
        s.body.reset()
        s.finish()
    }

    override fun clearPseudoZ() {
        grandpa.pseudoZ = Float.NaN
        // Detaches only when attached, so this can run after raiseOverGrandma has already detached
        // grandma.
        if (grandpa.isAttached(grandma)) {
            grandpa.detach(grandma)
        }
    }

    private fun getConfusedAnim(): String {
        return if (alternate) "patty_cake/confused" else "patty_cake/confused2"
    }

    private fun getConsolationAnim(): String {
        return if (alternate) "patty_cake/consolation" else "patty_cake/consolation2"
    }

    override fun playTurn(s: SceneActions) {
        require(s is GrandpaScene)

        // The counter is bumped before the round checks, so this turn is judged on the new count.
        step = step + 1

        // On the first round, grandpa is drawn just behind grandma's body and grandma is attached at
        // the -75 offset. raiseOverGrandma or clearPseudoZ undoes the attach.
        if (getRound() == 0) {
            s.view.pseudoZ = b.body.worldZ - 1f
            s.playAnimation("patty_cake/start")
            grandpa.attach(grandma, -75f, 0f)
            // Round 0 plays only the start clip, with no clap.
            return
        }

        // Once reached, this ending branch runs on every later turn and ends grandpa's script
        // through finishPlayback.
        if (getRound() >= threshold) {
            s.addAction(PauseAction())
            val anim = getConfusedAnim()
            playClap(s, anim)
            // Queued as a callback so the detach and the depth change happen after the confused
            // clip plays, not when playTurn runs.
            s.addCallback { raiseOverGrandma(s) }
            s.addAction(PauseAction())
            val cons = getConsolationAnim()
            // The non-alternate consolation uses GrandpaWinAnimation, whose event drops grandpa
            // back behind grandma's body partway through.
            if (!alternate) {
                s.addAction(GrandpaWinAnimation(cons))
            } else {
                s.playAnimation(cons)
            }
            // Runs after the consolation, whichever of the two clips was used, so grandpa never
            // keeps a depth override once the game is done.
            s.addCallback { resetPseudoZ(s) }
            s.addCallback { finishPlayback(s) }
            return
        }

        s.addAction(PauseAction())
        // Ordinary round: one default clap, spaced by a pause.
        playClap(s, "patty_cake/default")
    }

    private fun playClap(s: SceneActions, animName: String) {
        // Every clap, the confused one included, goes through ClapAnimation, so it gets the speed
        // scale and the clap sounds.
        s.addAction(ClapAnimation(animName))
    }

    override fun playStep(s: SceneActions) {
        // Grandma's side follows the same rounds without any depth or attach changes; she adds a
        // laughter clip only in the alternate game.
        require(s is Scene)

        step = step + 1
        if (getRound() == 0) {
            s.playAnimation("patty_cake/start")
            return
        }

        if (getRound() >= threshold) {
            s.addAction(PauseAction())
            val anim = getConfusedAnim()
            playClap(s, anim)
            if (alternate) {
                s.playAnimation("patty_cake/laughter")
            }
            s.addAction(PauseAction())
            s.playAnimation(getConsolationAnim())
            s.addCallback { finishPlayback(s) }
            return
        }

        s.addAction(PauseAction())
        playClap(s, "patty_cake/default")
    }

    inner class GrandmaRenlaTecSetup : ArenaActivity() {
        init {
            direction = DirectionUtils.opposite(this@RenlaTecScene.variant)
            offsetY = getRoadOffset().toFloat()
            // Grandma sits 83 units from grandpa, on the side given by the sign of variant;
            // grandpa's offsetX is 0.
            offsetX = DirectionUtils.sign(this@RenlaTecScene.variant) * 83f
            // For example, zoneLevel.level 7 with levelBounds[1] 5 gives levelIndex 3.
            levelIndex = this@RenlaTecScene.zoneLevel.level - this@RenlaTecScene.village.lanes.getLane(laneId).range.levelBounds[1] + 1
            exclusive = true
        }

        override fun createAction(): Actor {
            return GrandmaRenlaTecAction(this@RenlaTecScene)
        }

        /**
         * Grandma's own script: it holds her in an exclusive wait until the game takes over or
         * grandpa fails to show.
         */
        private inner class GrandmaRenlaTecAction(val s: RenlaTecScene) : Scene("grandma-patty-cake") {
            private fun isAlternateScene(): Boolean = s.isAlternate

            /**
             * In the alternate game grandma dances (start, loop, end) before settling into the
             * wait.
             */
            private fun startPlay() {
                if (isAlternateScene()) {
                    playAnimation("dance/happy/start")
                    playAnimation("dance/happy/default")
                    playAnimation("dance/happy/end")
                }
                beginIdle()
            }

            private fun beginIdle() {
                // Starts an exclusive empty group, then queues a WaitAction, so she keeps her spot
                // until the game or update moves her on.
                var group = ActionGroup()
                group.exclusive = true
                startAction(WrapAction(group))
                addAction(WaitAction())
            }

            override fun onExit() {
                // Whenever this script exits, leaveScene is called on human.
                human.leaveScene()
            }

            private fun isPattyCaking(): Boolean = human.isInScene(s.PATTY_CAKE_ANIM)

            private fun isGrandpaPattyCaking(): Boolean = s.grandpa.isInScene(s.PATTY_CAKE_ANIM)

            override fun update(dt: Long) {
                // Grandpa gone before he joined (not in the patty-cake, no script of his pending):
                // grandma stops waiting and goes back to her own life.
                if (!isInScene() && !isGrandpaPattyCaking() && !s.grandpa.hasPendingScript()) leave()
            }

            override fun isInterruptible(baseAnim: String): Boolean {
                // Game, dance and idle clips can't be interrupted; anything else falls back to the
                // base rule.
                if (baseAnim.contains("patty_cake") ||
                    baseAnim.contains("dance") || baseAnim.contains("idle")
                ) {
                    return false
                }
                return super.isInterruptible(baseAnim)
            }

            override fun onEnterDefault() {
                // If both are already in the game, grandma plays idle/0, and only when grandpa's
                // scene name matches; otherwise she starts her own pre-game play.
                if (isPattyCaking() && isGrandpaPattyCaking()) {
                    if (s.grandpa.sceneName == s.PATTY_CAKE_ANIM) {
                        playAnimation("idle/0")
                    }
                } else {
                    startPlay()
                }
            }
        }
    }

    private inner class GrandpaWinAnimation constructor(private val animName: String) : AnimationAction() {
        /**
         * Reports itself as grandpaWin while playing the given clip once, unlooped, on track 0.
         */
        override fun getAnimationName(): String = "grandpaWin"

        override fun updateAnim(f: Float) {
            applyUpdate(0, f)
        }

        override fun startAnimation() {
            val state = script.spine
            // The track is nullable; with null no listener is attached, so the depth is not moved
            // back by this clip.
            val track = state.setAnimation(0, TrackAnimation(animName = animName, loop = false))

            track?.setListener { _, eventIndex, _, eventName ->
                // Only callbacks with index 5 and this event name move grandpa back behind
                // grandma's body.
                if (eventIndex == 5 && eventName == "after_candy_pass") {
                    script.view.pseudoZ = b.body.worldZ - 1f
                }
            }
        }
    }

    private inner class ClapAnimation constructor(private val animName: String) : AnimationAction() {
        /**
         * Reports itself as clap while playing the given clip once on track 0 at the speed from
         * computeScale.
         */
        override fun getAnimationName(): String = "clap"

        override fun updateAnim(f: Float) {
            applyUpdate(0, f)
        }

        override fun startAnimation() {
            val state = script.spine
            val which = 0
            val track = state.setAnimation(
                which,
                TrackAnimation(
                    animName = animName,
                    loop = false,
                    scale = computeScale()
                )
            )

            track?.setListener { t, i, e, n ->
                handleEvent(t, i, e, n)
            }
        }

        private fun handleEvent(state: SpineAnimationState, i: Int, entry: SpineTrackEntry, event: String) {
            // Only index-5 callbacks play sound. A roll n from nextIntInRange(1, 10) picks the
            // variant: with n 3, the event clap plays clap3, clap_double plays clapd3, and other
            // events play nothing.
            if (i == 5) {
                val n = Dice.nextIntInRange(1, 10)
                val effectName = when (event) {
                    "clap" -> "clap$n"
                    "clap_double" -> "clapd$n"
                    else -> null
                }
                effectName?.let {
                    script.sound.play(it)
                }
            }
        }
    }

    inner class GrandpaRenlaTecSetup : ArenaActivity() {
        init {
            offsetY = getRoadOffset().toFloat()
            // Grandpa faces variant at offsetX 0, so grandma's 83-unit offset alone sets the
            // spacing.
            direction = this@RenlaTecScene.variant
            offsetX = 0f
            // Same level formula as grandma's, so both land on the same level for a given lane.
            levelIndex = this@RenlaTecScene.zoneLevel.level - this@RenlaTecScene.village.lanes.getLane(laneId).range.levelBounds[1] + 1
            exclusive = true
        }

        override fun createAction(): Actor {
            return GrandpaRenlaTecAction(this@RenlaTecScene)
        }

        private inner class GrandpaRenlaTecAction(val s: RenlaTecScene) : GrandpaScene("grandpa-patty-cake") {
            /**
             * Inverted, so grandpa plays a random animation only when the game is not alternate.
             */
            private fun isAlternateScene(): Boolean = !s.isAlternate

            override fun onEnterDefault() {
                // When both are already in the game, grandpa scratches his head if grandma's scene
                // name matches; otherwise he joins the scene.
                if (isPattyCaking() && isGrandmaPattyCaking()) {
                    if (s.grandma.sceneName == s.PATTY_CAKE_ANIM) {
                        playAnimation("mini_scene/scratch_head")
                    } else {
                        // Queued as a callback, so joinScene runs after the actions already
                        // queued.
                        addCallback { triggerHandoff(s) }
                    }
                } else {
                    startPlay()
                }
            }

            private fun startPlay() {
                if (isAlternateScene()) {
                    playAnimation(Randoms.pick(Grandpa.randomAnimNames()))
                }
                beginIdle()
            }

            private fun beginIdle() {
                var group = ActionGroup()
                group.exclusive = true
                startAction(WrapAction(group))
                addAction(WaitAction())
            }

            override fun onExit() {
                human.leaveScene()
            }

            private fun isPattyCaking(): Boolean = human.isInScene(s.PATTY_CAKE_ANIM)

            private fun isGrandmaPattyCaking(): Boolean = s.grandma.isInScene(s.PATTY_CAKE_ANIM)

            override fun update(dt: Long) {
                // Grandma gone before she joined (not in the patty-cake, no script of hers pending):
                // grandpa stops waiting and goes back to his own life.
                if (!isInScene() && !isGrandmaPattyCaking() && !s.grandma.hasPendingScript()) leave()
            }

            override fun isInterruptible(baseAnim: String): Boolean {
                // Only clips whose names contain patty_cake are locked; grandma also locks her
                // dance and idle clips.
                if (baseAnim.contains("patty_cake")) {
                    return false
                }
                return super.isInterruptible(baseAnim)
            }

            private fun triggerHandoff(scene: RenlaTecScene) {
                joinScene(scene)
            }
        }
    }

    companion object
}
