/*
 * Runs grandpa's apple tree scene, where the season decides which numbered tree actions are queued
 * and how many. doPlay queues them, and each TreeAction or MegaShakeAction then starts a body
 * animation on animator track 0. Ids below 3, and the mega shake, also start a tree animation on
 * the tree skeleton's track 0, and in some seasons a front tree animation. While an action runs,
 * its tick pulls the body toward the TREE place and keeps the front tree on the body. The action
 * ends once both track 0s are complete, and the tree is left looping idle.
 */
package app.grandpa

import action.ActionBase as Action
import script.Actor
import color.createColorTransform as colorTransform
import app.config.Config
import app.controller.LandscapeSpineController
import app.core.EventBus
import app.core.SpineController
import geom.Vector2 as Vec2
import math.Vec3
import app.spine.SpineTrackParams
import kotlin.math.exp
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Grandpa kicks and shakes the apple tree. The season decides which actions run and how many, and
 * the front tree follows the body while an action runs.
 */
class GrandpaAppleTreeScene : GrandpaScene("grandpa_apple_tree"), EventBus.Listener<EventBus.Event> {
    private val spineController = lazy {
        TreeActorController()
    }

    /**
     * Body animation names, read by action id through getKickTrackName, so valid ids are 0..10.
     * getRotationAnimation uses the same list as the set of tree animations, and entries 3 and 8
     * get zero-length transitions.
     */
    private val kickAnimations = arrayOf(
        "tree/kick_tree", // 0
        "tree/shake_apple_tree", // 1
        "tree/shake_apple_tree_mega",  // 2
        "apple/juggle apples",  // 3
        "mini_scene/look_in_the_sky", // 4
        "tree/kick_winter_tree", // 5
        "tree/shake_winter_tree_mega", // 6
        "tree/shake_autumn_tree_mega",  // 7
        "tree/shake_autumn_tree_mega2", // 8
        "apple/collection", //9
        "apple/eat", //10
    )

    /**
     * Entry 9 is the looping tree animation once an action completes. getShakeTrackName reads ids
     * 0..9 only.
     */
    private val shakeAnimations = arrayOf(
        "kick_apple_tree", // 0
        "shake_apple_tree", // 1
        "shake_apple_tree_mega", // 2
        "shake_apple_tree_mega2", // 3
        "kick_autumn_tree", // 4
        "kick_winter_tree", // 5
        "shake_winter_tree_mega", // 6
        "shake_autumn_tree_mega", // 7
        "shake_autumn_tree_mega2", // 8
        "idle" // 9
    )

    /**
     * Only in the seasons listed here does doPlay keep plain kicks in its random loop and end with
     * the action 7 sequence; the list holds summer only.
     */
    private val shakeSeasons = listOf("summer")

    /**
     * Winter swaps id 0 for the winter kick, and id 2 picks a winter or autumn mega shake. For
     * example, id 2 in autumn gives tree/shake_autumn_tree_mega2 and in summer
     * tree/shake_apple_tree_mega; every other id reads kickAnimations directly.
     */
    private fun getKickTrackName(actionId: Int): String {
        return when (actionId) {
            0 -> if (getSeason() == "winter") "tree/kick_winter_tree" else kickAnimations[actionId]
            2 -> when (getSeason()) {
                "winter" -> "tree/shake_winter_tree_mega"
                "autumn" -> "tree/shake_autumn_tree_mega2"
                else -> kickAnimations[actionId]
            }
            else -> kickAnimations[actionId]
        }
    }

    /**
     * These three are looked up from the location on each access rather than stored.
     */
    private val tree
        get() = getLocation().getTreeActor()
    private val spine
        get() = this.tree.getSpineObject()
    private val frontTree
        get() = this.getLocation().getFrontTreeActor()

    /**
     * Returns the front tree animation, or null when the front tree is left untouched. Ids 0 and 1
     * have one only in winter, and id 2 only in autumn and winter; callers show the front tree
     * only when this is non-null.
     */
    private fun pickFollowUp(actionId: Int): String? = when (actionId) {
        0 -> {
            if (getSeason() == "winter") "kick_winter_tree" else null
        }
        1 -> {
            if (getSeason() == "winter") "kick_winter_tree" else null
        }
        2 -> {
            when (getSeason()) {
                "autumn" -> "shake_autumn_tree_mega2"
                "winter" -> "shake_winter_tree_mega"
                else -> null
            }
        }
        else -> null
    }

    private fun getShakeTrackName(actionId: Int): String {
        // The season checks select no variant, the base animation is always used
        if (actionId == 0) {
            when (getSeason()) {
                "autumn" -> {}
                "winter" -> {}
            }
        } else if (actionId in 2..3) {
            when (getSeason()) {
                "autumn" -> {}
                "winter" -> {}
            }
        }
        return shakeAnimations[actionId]
    }

    /**
     * Built lazily on first access, then reused.
     */
    override val spineObject: SpineController
        get() = spineController.value

    override fun doPrepare() {
        prepareDefault()
    }

    override fun onEvent(event: EventBus.Event) {
    }

    /**
     * Registers the same tree_shake name that doPlay posts once its actions are queued.
     */
    override fun doStart() {
        getHost().getRegistry().register("tree_shake")
        getEventBus().subscribe(this)
    }

    override fun doPlay() {
        if (Config.isDebug) {
            action(2);
        }

        run {
            // nextInt(1, 3) excludes 3, so n is 1 or 2 and the inclusive loop runs two or three
            // kicks, each followed half the time by action 4.
            val n = getRandom().nextInt(1, 3)
            if (n >= 0) {
                for (i in 0..n) {
                    performKickTree();
                    if (getRandom().nextBoolean()) {
                        performThrowApple()
                    }
                }
            }
        }

        // Winter reads the season id from the season state, while the other branches use
        // getSeason. Winter and spring/naked both apply colorTransform(0f) to the two apple slots;
        // the last branch leaves them as they are.
        if (getLandscapeContext().getModel().getSeasonState().getSeasonId() == "winter") {
            spine.setSlotColorTransform("apple_1", colorTransform(0f))
            spine.setSlotColorTransform("apple_2", colorTransform(0f))

            // Queues two or three plain shakes (id 1), then TreeAction(2), which picks the winter
            // mega shake for the body and front tree.
            val n = getRandom().nextInt(1, 3)
            if (n >= 0) {
                for (i in 0..n) {
                    action(1)
                }
            }
            action(2);
        }
        else if (listOf("spring", "naked").contains(getSeason())) {
            spine.setSlotColorTransform("apple_1", colorTransform(0f))
            spine.setSlotColorTransform("apple_2", colorTransform(0f))
        }
        else {
            run {
                // n is 3, 4 or 5, so the loop runs four to six times.
                val n = getRandom().nextInt(3, 6)
                if (n >= 0) {
                    for (i in 0..n) {
                        val r = getRandom().nextInt(3)
                        // r is 0, 1 or 2. Outside summer a 0 becomes 1, so kicks appear here only
                        // in summer, and a 2 uses MegaShakeAction rather than TreeAction(2).
                        when (if (r == 0 && !shakeSeasons.contains(getSeason())) 1 else r) {
                            0 -> performKickTree()
                            1 -> action(1)
                            2 -> addAction(MegaShakeAction())
                        }
                    }
                }

                // Summer ends with action 7, then either juggling (3) or the hold shake (8). In
                // TreeAction.onStart, ids 3, 7 and 8 move only the body, not the tree.
                if (shakeSeasons.contains(getSeason())) {
                    action(7)
                    if (getRandom().nextBoolean()) {
                        action(3)
                    }
                    else {
                        performHoldShake()
                    }
                }
            }
        }

        getEventBus().post(EventBus.Event("tree_shake", this, isStart = true))
    }

    // Animations

    override fun getRotationAnimation(walkAnim: String, isPlaying: Boolean): String? {
        // Tree animations get rotation/0 while playing and no rotation otherwise; other names fall
        // through to the base rules.
        if (kickAnimations.contains(walkAnim)) {
            return if (isPlaying) "rotation/0" else null
        }

        return super.getRotationAnimation(walkAnim, isPlaying)
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Switching into juggling or the second autumn mega shake cuts over with no blend.
        return if (next == kickAnimations[3] || next == kickAnimations[8]) {
            0f
        } else super.getTransitionDuration(cur, next)
    }

    // Actions

    private fun performHoldShake() {
        action(8)
    }

    private fun performKickTree() {
        action(0)
    }

    private fun performThrowApple() {
        action(4)
    }

    /**
     * Every numbered action goes through TreeAction, where the id selects the body animation, the
     * sound and any tree follow-up.
     */
    private fun action(actionId: Int) {
        addAction(TreeAction(actionId))
    }

    /**
     * Same flow as TreeAction(2), except that the tree skeleton's own animation also follows the
     * season.
     */
    inner class MegaShakeAction: Action() {
        private val label = "shakeMega2"

        override fun getName(): String {
            return label
        }

        /**
         * Completion test for completeWhen. It returns false while track 0 runs on either
         * skeleton. Once both are done it loops shakeAnimations[9] (idle) on the tree and returns true.
         */
        private fun playShakeWhenIdle(): Boolean {
            val current = getAnimator().getTracks()[0]
            val track = spine.state.getCurrent(0)
            if ((current != null && !current.isComplete()) || (track != null && !track.isComplete())) {
                return false
            }
            spine.setAnimation(0, shakeAnimations[9], true, false).setTimeScale(Config.getTimeScale())
            return true
        }

        private fun playTreeShake2Sound(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String) {
            // Sounds fire only for named events (type 5) called "snd".
            if (type == 5 && eventName == "snd") {
                val sound = getSoundController().createSound("treeshake2.ogg")
                getSoundController().play(sound)
            }
        }

        private fun playKick2Sound(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String) {
            if (type == 5 && eventName == "snd") {
                val sound = getSoundController().createSound("kick2.ogg")
                getSoundController().play(sound)
            }
        }

        /**
         * Each tick keeps a fraction exp(-2·dt) of the gap to the tree place. With dt 0.5 about
         * 37% remains. Target x is the point's first coordinate, and target z its second
         * coordinate minus one.
         */
        override fun tick(dt: Float) {
            val t = getMap().getPlace(TREE).getPoint()
            getBody().setWorldX(t.getCoords()[0] + (getBody().getWorldX() - t.getCoords()[0]) * exp(-2 * dt))
            getBody().setWorldZ(t.getCoords()[1] - 1 + (getBody().getWorldZ() - (t.getCoords()[1] - 1)) * exp(-2 * dt))
            val motion = getMotion()
            val velocity = motion.getVelocity()
            // Scales all three velocity components by 0.7 per tick, whatever dt is.
            motion.setVelocity(Vec3(velocity.getComponents()[0] * 0.7f, velocity.getComponents()[1] * 0.7f, velocity.getComponents()[2] * 0.7f))
            // The action ends on the first tick where both track 0s are done; the idle loop is
            // started inside that check.
            completeWhen(dt) { playShakeWhenIdle() }
            // The front tree copies the body position, with z lowered by 1.
            frontTree.setWorldX(getBody().getWorldX())
            frontTree.setWorldY(getBody().getWorldY())
            frontTree.setWorldZ(getBody().getWorldZ()-1)
        }

        override fun onStart() {
            val velocity = getMotion().getVelocity()
            val zero = Vec2(0f)
            // Writes zero into the first and third velocity components and leaves the second one
            // as it was.
            velocity.getComponents()[0] = zero.getCoords()[0]
            velocity.getComponents()[2] = zero.getCoords()[1]

            val kickName = getKickTrackName(2)
            // Starts on animator track 0 with a 0.1 mix. start can return null, so the sound
            // listener is attached only when a track comes back.
            val kick = getAnimator().start(0, SpineTrackParams(animationName = kickName,
                loadExclusively = false, mixDuration = 0.1f))
            kick?.setListener(::playTreeShake2Sound)

            val followUp = when (getLandscapeContext().getModel().getSeasonState().getSeasonId()) {
                "autumn" -> "shake_autumn_tree_mega"
                "winter" -> "shake_winter_tree_mega"
                else -> "shake_apple_tree_mega"
            }
            // Non-looping and scaled by the configured time scale, so playShakeWhenIdle later sees
            // it complete.
            val track = spine.setAnimation(0, followUp, false, false)
            track.setTimeScale(Config.getTimeScale())
            track.setListener(::playKick2Sound)

            // Shown only in autumn and winter. The front tree copies the body's scale before its
            // animation starts.
            pickFollowUp(2)?.let {
                frontTree.setVisible(true)

                frontTree.setScale(getBody().getScale())
                frontTree.setAnimation(0, it, false, false)
            }
        }
    }

    /**
     * A single numbered action. actionId indexes kickAnimations through getKickTrackName and,
     * below 3, shakeAnimations.
     */
    inner class TreeAction(
        private val actionId: Int,
    ): Action() {

        private val label = "action($actionId)"

        override fun getName(): String {
            return label
        }

        /**
         * Same completion test as in MegaShakeAction.
         */
        private fun playShakeWhenIdle(): Boolean {
            val current = getAnimator().getTracks()[0]
            val track = spine.state.getCurrent(0)
            if ((current != null && !current.isComplete()) || (track != null && !track.isComplete())) {
                return false
            }
            spine.setAnimation(0, shakeAnimations[9], true, false).setTimeScale(Config.getTimeScale())
            return true
        }

        /**
         * Like the other sound callbacks, reacts only to type 5 events named snd.
         */
        private fun playKickSound(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String) {
            if (type == 5 && eventName == "snd") {
                val sound = getSoundController().createSound("kick.ogg")
                getSoundController().play(sound)
            }
        }

        private fun playTreeShakeSound(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String) {
            if (type == 5 && eventName == "snd") {
                val sound = getSoundController().createSound("treeshake.ogg")
                getSoundController().play(sound)
            }
        }

        private fun playTreeShake2Sound(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String) {
            if (type == 5 && eventName == "snd") {
                val sound = getSoundController().createSound("treeshake2.ogg")
                getSoundController().play(sound)
            }
        }

        private fun playKick2Sound(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String) {
            if (type == 5 && eventName == "snd") {
                val sound = getSoundController().createSound("kick2.ogg")
                getSoundController().play(sound)
            }
        }

        override fun tick(dt: Float) {
            val t = getMap().getPlace(TREE).getPoint()
            getBody().setWorldX(t.getCoords()[0] + (getBody().getWorldX() - t.getCoords()[0]) * exp(-2 * dt))
            getBody().setWorldZ(t.getCoords()[1] - 1 + (getBody().getWorldZ() - (t.getCoords()[1] - 1)) * exp(-2 * dt))
            val motion = getMotion()
            val velocity = motion.getVelocity()
            motion.setVelocity(Vec3(velocity.getComponents()[0] * 0.7f, velocity.getComponents()[1] * 0.7f, velocity.getComponents()[2] * 0.7f))
            completeWhen(dt) { playShakeWhenIdle() }
            frontTree.setWorldX(getBody().getWorldX())
            frontTree.setWorldY(getBody().getWorldY())
            frontTree.setWorldZ(getBody().getWorldZ()-1)
        }

        override fun onStart() {
            val velocity = getMotion().getVelocity()
            val zero = Vec2(0f)
            velocity.getComponents()[0] = zero.getCoords()[0]
            velocity.getComponents()[2] = zero.getCoords()[1]

            val kickName = getKickTrackName(actionId)
            val kick = getAnimator().start(0, SpineTrackParams(animationName = kickName,
                loadExclusively = false, mixDuration = 0.1f))
            // Ids 0 and 5 get kick.ogg, 1 treeshake.ogg and 2 treeshake2.ogg. Other ids, such as
            // 3, 4, 7 and 8, attach no sound.
            kick.let {
                when (actionId) {
                    0 -> it?.setListener(::playKickSound)
                    1 -> it?.setListener(::playTreeShakeSound)
                    2 -> it?.setListener(::playTreeShake2Sound)
                    5 -> it?.setListener(::playKickSound)
                    else -> {}
                }
            }
            // Only ids 0, 1 and 2 drive the tree skeleton and front tree. For example, id 1 in
            // winter plays shake_apple_tree on the tree and kick_winter_tree on the front tree.
            if (actionId < 3) {
                val followUp = getShakeTrackName(actionId)
                val track = spine.setAnimation(0, followUp, false, false)
                track.setTimeScale(Config.getTimeScale())
                track.setListener(::playKick2Sound)

                pickFollowUp(actionId)?.let {
                    frontTree.setVisible(true)

                    frontTree.setScale(getBody().getScale())
                    frontTree.setAnimation(0, it, false, false)
                }
            }
        }
    }

    /**
     * Attached at the TREE place with scale -1 on layer 1, and reports this scene as its actor.
     */
    private inner class TreeActorController : LandscapeSpineController() {
        init {
            setPlaceId(TREE)

            setAttached(true)
            setScale(-1f)
            setLayer(1)
        }

        override fun getActor(): Actor {
            return this@GrandpaAppleTreeScene
        }
    }
}
