/*
 * Plays a two-actor photo routine between grandpa and grandma over a shared counter. chooseVariant
 * picks a side and a road position, and the two ArenaActivity inner classes turn these into facing
 * and offsets before they create the per-actor tasks. Each task waits until both actors are in the
 * photo activity. After that, stepDance acts on even counts and stepPhoto on odd ones, and each
 * bumps the counter, so the two alternate. Both read the names that chooseAnims rolls for the
 * round.
 */
package app.renlatec

import action.AnimAction
import actions.ClearAction
import script.Actor
import app.grandpa.Grandpa
import app.grandpa.GrandpaScene
import app.village.move.WaitAction
import naming.NameSequence
import random.Randoms
import app.random.WeightedChooser
import grandma.Grandma
import grandma.Scene
import levels.VillageLevels.LevelType
import random.RandomSource
import scene.SceneActions
import base.DirectionUtils
import config.Flags
import village.ActionGroup
import village.ArenaActivity
import app.script.WrapAction

class GrandmaPhotoScript(val grandpa: Grandpa, val grandma: Grandma) : DuoScene(grandpa, grandma) {
    companion object {
        /**
         * chooseAnims indexes entries 3 and 4 directly, so this sequence has to keep at least five
         * names.
         */
        private val ANIM_POSES = NameSequence.build("photo/pose_", 6, 1)
        private val ANIM_PAUSES = NameSequence.build("photo/pause_", 4, 1)
        private val ANIM_SWEAT = arrayOf("mini_scene/sweat")
    }

    val animFolder: String = "photo"
    /**
     * Used as a direction value, set to 1 or 2 by chooseVariant. It is passed to DirectionUtils
     * for each actor's facing and for the sign of grandpa's x offset.
     */
    private var variant = 2
    private var position: LevelType = LevelType.ABOVE_ROAD
    /**
     * Once getRound() reaches this value, both step methods play their ending and finish the
     * scene.
     */
    private val shootThreshold = RandomSource.nextIntInRange(10, 20)
    private lateinit var animNameShoot: String
    private lateinit var animNamePose: String
    private lateinit var animNamePause: String
    private var fatalityPlayed = false
    /**
     * Set by chooseAnims. When true, both step methods play animNamePause before their normal
     * animation.
     */
    private var pausing = false

    fun getGrandmaLevel(): Int {
        return variant
    }

    /**
     * Grandpa's half of each round. It skips even counts, so it always runs after stepDance has
     * bumped an even count. Round 0 plays the opening, and a round at or past shootThreshold plays
     * the ending and finishes. Any other round plays the shot through FlashAnimation, so the
     * shot's events drive the tint.
     */
    override fun stepPhoto(s: SceneActions) {
        require(s is GrandpaScene)
        if (getCounter() % 2 == 0) return
        setCounter(getCounter() + 1)
        if (getRound() == 0) {
            s.addAction(ClearAction())
            s.playAnim("photo/start")
            return
        }
        if (getRound() >= shootThreshold) {
            s.addAction(ClearAction())
            s.playAnim("photo/end")
            s.playAnim(Randoms.pick(ANIM_SWEAT))
            // Queued after the end and sweat animations, so the body is reset and the scene
            // finished only once they have played.
            s.addCallback {
                s.body.reset()
                s.finishScene()
            }
            return
        }
        if (pausing) {
            s.addAction(ClearAction())
            s.playAnim(animNamePause)
        }

        s.addAction(ClearAction())
        s.addAction(FlashAnimation(animNameShoot))
    }

    /**
     * Grandma's half, run only on even counts, so she moves first at counter 0. Round 0 only
     * clears her queue, the threshold round plays the happy dance and then finishes, and any other
     * round plays animNamePose.
     */
    override fun stepDance(s: SceneActions) {
        require(s is Scene)
        if (getCounter() % 2 != 0) return
        setCounter(getCounter() + 1)
        if (getRound() == 0) {
            s.addAction(ClearAction())
            return
        }
        if (getRound() >= shootThreshold) {
            s.addAction(ClearAction())
            s.playAnim("dance/happy/start")
            s.playAnim("dance/happy/default")
            s.playAnim("dance/happy/end")

            s.addCallback {
                s.body.reset()
                s.finishScene()
            }
            return
        }
        if (pausing) {
            s.addAction(ClearAction())
            s.playAnim(animNamePause)
        }
        s.addAction(ClearAction())
        s.playAnim(animNamePose)
    }

    override fun resetBlend() {
        // Sets both tints to NaN, the same value setFlash(false) uses, so both actors end in the
        // flash-off state.
        grandpa.setTintAmount(Float.NaN)
        grandma.setTintAmount(Float.NaN)
    }

    /**
     * Must run before the step methods read the names. The shot and pose names are set on every
     * call, but the pause name only when pausing is true.
     */
    override fun chooseAnims() {
        // Never true on rounds 0 and 1. After that it is a 50% roll.
        pausing = getRound() > 1 && RandomSource.nextFloat() < 0.5f
        var pauseIndex = -1
        if (pausing) {
            pauseIndex = RandomSource.nextInt(ANIM_PAUSES.size)
            animNamePause = ANIM_PAUSES[pauseIndex]
        }
        animNameShoot = Randoms.pick(ANIM_POSES)
        animNamePose = Randoms.pick(ANIM_POSES)
        // For example, a pause index of 3 discards the random pose and flips a coin between
        // ANIM_POSES[3] and ANIM_POSES[4].
        if (pauseIndex == 3) {
            animNamePose = ANIM_POSES[if (RandomSource.nextBoolean()) 3 else 4]
        }
        // Rolls 10% per call until it fires once, then replaces both the shot and the pose with
        // the same fatality name.
        if (!fatalityPlayed && RandomSource.nextFloat() < 0.1f) {
            fatalityPlayed = true
            animNameShoot = "photo/fatality"
            animNamePose = "photo/fatality"
        }
    }

    private fun getRoadOffset(): Int {
        // Only TREE is raised (51); every other position sits at 0.
        when(position) {
            LevelType.ABOVE_ROAD -> return 0
            LevelType.TREE -> return 51
            else -> return 0
        }
    }

    fun chooseVariant() {
        variant = if (RandomSource.nextBoolean()) 1 else 2
        // Weights 0.5 for ABOVE_ROAD and 0.4 for TREE. The result feeds getRoadOffset, which sets
        // both actors' y offset.
        val chooser = WeightedChooser<LevelType>(
            arrayOf(
                0.5f to LevelType.ABOVE_ROAD,
                0.4f to LevelType.TREE,
            )
        )
        position = chooser.pick()
        // Under Flags.debug the random variant and position are ignored in favour of ABOVE_ROAD and
        // variant 1.
        if (Flags.debug) {
            position = LevelType.ABOVE_ROAD
            variant = 1
        }
    }

    /**
     * Listens for the shot animation's flash_on and flash_off events and switches both actors'
     * tint together. Repeated events with no state change are ignored.
     */
    inner class FlashAnimation(private val animName: String) : AnimAction(animName) {
        private var flashOn = false
        private fun setFlash(value: Boolean) {
            if (flashOn == value) return
            flashOn = value
            grandpa.setTintAmount(if (value) 1f else Float.NaN)
            // Copies grandpa's value, so both actors carry the same tint: 1 while on and NaN while
            // off.
            grandma.setTintAmount(grandpa.getTintAmount())
        }

        init {
            this.setEventListener { name ->
                if (name == "flash_on") setFlash(true)
                if (name == "flash_off") setFlash(false)
            }
        }
    }

    /**
     * Grandpa faces opposite to variant and stands 200 units to the side given by its sign. He
     * shares grandma's road height, so TREE gives both of them a y offset of 51.
     */
    inner class GrandpaPhotoAction: ArenaActivity() {
        init {
            setDirection(DirectionUtils.opposite(variant))
            setOffsetY(getRoadOffset().toFloat())
            setOffsetX(DirectionUtils.sign(variant) * 200)
            isLooped = true
        }

        override fun createAction(): Actor {
            return GrandpaPhotoTask(this@GrandmaPhotoScript)
        }
    }

    class GrandpaPhotoTask(private val script: GrandmaPhotoScript): GrandpaScene("grandpa-photo") {
        override fun acceptsBaseAnim(baseAnim: String): Boolean {
            return false
        }

        override fun onEnter() {
            // wait until both sides are in the photo activity
            if (!body.isActivityActive(script.animFolder) || !script.grandma.isActivityActive(script.animFolder)) {
                // Parks the task in a looped empty group plus a wait instead of joining the scene.
                val wrap: ActionGroup = ActionGroup()
                wrap.isLooped = true
                task(WrapAction(wrap))
                addAction(WaitAction())
                return
            }

            // If grandma's scene is already the photo one, grandpa only scratches his head and
            // does not call joinScene.
            if (script.grandma.sceneName == script.animFolder) {
                playAnim("mini_scene/scratch_head")
            }
            else {
                addCallback {
                    // Deferred so joinScene runs after already queued actions.
                    joinScene(script)
                }
            }
        }

        override fun update(dt: Long) {
            // Grandma gone before she joined (not in the photo, no script of hers pending):
            // grandpa stops waiting and goes back to his own life.
            if (!isInScene() && !script.grandma.isActivityActive(script.animFolder) && !script.grandma.hasPendingScript()) leave()
        }

        override fun onExit() {
            grandpa.leaveScene()
        }
    }

    inner class GrandmaPhotoAction: ArenaActivity() {
        init {
            setOffsetY(getRoadOffset().toFloat())
            setDirection(variant)
            isLooped = true
        }

        override fun createAction(): Actor {
            return GrandmaPhotoTask(this@GrandmaPhotoScript)
        }
    }

    class GrandmaPhotoTask(val script: GrandmaPhotoScript): Scene("grandma-photo") {
        override fun acceptsBaseAnim(baseAnim: String): Boolean {
            return false
        }
        override fun onEnter() {
            // wait until both sides are in the photo activity
            if (!body.isActivityActive(script.animFolder) || !script.grandpa.isActivityActive(script.animFolder)) {
                val wrap: ActionGroup = ActionGroup()
                wrap.isLooped = true
                task(WrapAction(wrap))
                addAction(WaitAction())
                return
            }
            // Unlike grandpa's task, this one never calls joinScene. Grandma plays idle only when
            // grandpa's scene is already the photo one.
            if (script.grandpa.sceneName == script.animFolder) {
                playAnim("idle/0")
            }
        }
        override fun update(dt: Long) {
            // Grandpa gone before he joined (not in the photo, no script of his pending):
            // grandma stops waiting and goes back to her own life.
            if (!isInScene() && !script.grandpa.isActivityActive(script.animFolder) && !script.grandpa.hasPendingScript()) leave()
        }
        override fun onExit() {
            body.leaveScene()
        }
    }
}
