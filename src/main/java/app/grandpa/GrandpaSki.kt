/*
 * Runs a winter scene in which grandpa skis across the village on the road or a backyard, one pass
 * at a time. onStart sets up physics, registers computeSpeed as the progress function, places him
 * and starts a chain of ski clips on track 0. onTick repeats the crossing from the side he ended
 * on and, after enough passes, may exit. Each crossing is a MoveSkiAction that steps the body
 * until it passes the far X. Clips are queued in runs where only the last completion picks the
 * next clip, and bus events switch to a slower walk near the road.
 */
package app.grandpa

import base.DirectionUtils
import random.Randoms
import app.random.WeightedChooser
import geom.Vector2 as Vec2
import levels.VillageLevels
import app.core.EventBus as Events
import app.scene.ExitAction
import actions.MoveAction
import landscape.spine.SpineLandscapeActor
import rs.core.p
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.random.Random

class GrandpaSki : GrandpaScene("grandpa_ski"), Events.Listener<Any?> {
    /**
     * Set by beware_road and cleared only when a tractor disappears; while set, ski/walk moves at
     * 2 instead of 4 in computeSpeed.
     */
    private var roadWarning = false

    /**
     * Compared before incrementing in onTick, so the ticks that see 0 to 3 never reach the exit
     * roll.
     */
    private var counter = 0

    /**
     * run_through makes onStart send grandpa over the road once and exit, with no animation set
     * and ski/push2 as the clip.
     */
    var mode: String? = null

    /**
     * Read by applySpeed to pick the starting X velocity of a pass.
     */
    private var currentAnimation: String = "ski/push2"

    private val animations = arrayOf("ski/push2", "ski/walk2", "ski/walk")

    private var threshold = 4


    /**
     * Starts a crossing: the walker appears at the X for side, faces away from it, and a
     * MoveSkiAction carries it to the X of the opposite side.
     */
    private fun placeAt(side: Int, level: VillageLevels.LevelType) {
        direction = DirectionUtils.opposite(side)
        val spot = village.routes.routeFor(level)
        grandpa.setLevel(level)
        grandpa.setWorldZ(spot.z)
        walker.worldX = grandpa.computeX(side)
        run(MoveSkiAction(grandpa.computeX(DirectionUtils.opposite(side))))
        applySpeed()
    }

    private fun applySpeed() {
        // Example: with sign(scale) of 1 and ski/push2, X velocity is 1 * 0.25 * 12 = 3; a sign of
        // -1 gives -3.
        val magnitude = DirectionUtils.sign(scale) * 0.5f * 0.5f
        // Z velocity is zeroed and X is overwritten below; Y is left as it was.
        physics.getVelocity().values()[2] = 0.0f
        val pose = physics.getVelocity()
        val speed: Float = when (this.currentAnimation) {
            "ski/push2" -> 12.0f
            "ski/walk" -> 4.0f
            "ski/walk2" -> 8.0f
            else -> 0.0f
        }
        pose.values()[0] = magnitude * speed
    }


    /**
     * Ends the crossing once grandpa is past targetX; finishing hides the walker and zeroes all
     * three velocity components.
     */
    class MoveSkiAction(private val targetX: Float) : MoveAction() {
        override fun finish() {
            grandpa.walker.setVisible(false)
            val pose = grandpa.physics.getVelocity()
            pose.values()[0] = 0.0f
            pose.values()[1] = 0.0f
            pose.values()[2] = 0.0f
            super.finish()
        }

        public override fun onRestore() {
            // Shows the walker again on restore, undoing the hide done in finish.
            grandpa.walker.setVisible(true)
        }

        override fun update(dt: Float) {
            // The perpendicular (-y, x) of (s, 0) is (0, s), so the step offset shifts the body
            // sideways, flipped again by the sign of scale. Example: facing sign 1, scale sign 1
            // and offset -1.01 give a sideways part of -1.01.
            val unitDir = Vec2(DirectionUtils.sign(grandpa.walker.direction) * 1.0f, 0.0f)
            val moveDir = unitDir.times(grandpa.grandpa.getCurrentAnimationDistance())
                .plus(Vec2(-unitDir.components()[1], unitDir.components()[0]).times(grandpa.getStepOffset() * DirectionUtils.sign(grandpa.scale)))
            // The distances are per frame (see computeSpeed); the body moves by units per second.
            grandpa.physics.moveTo(moveDir, grandpa.physics.speed * FRAME_RATE, dt)
            // Finishes once the walker has passed the target X.
            if (grandpa.grandpa.hasMovedPast(grandpa.walker.worldX, targetX)
            ) {
                finish()
            }
        }

        override fun describe(): String {
            return "moveSki(targetX=" + this.targetX + ")"
        }
    }

    override fun onTick() {
        setNextDelay(Randoms.nextDelay(5000L, 15000L))
        // The side comes from where the last pass ended: 2 when X > 0, otherwise 1, including
        // exactly 0.
        val side = if (walker.worldX > 0.0f) 2 else 1
        val level = this.pickLevel()
        placeAt(side, level)
        // Once counter reaches threshold, half the time grandpa leaves after this pass.
        if (this.counter++ < this.threshold) {
            return
        }
        // Reached only from the fifth tick on; each such pass has a 50% chance to run ExitAction.
        if (Random.nextFloat() < 0.5f) {
            run(ExitAction())
        }
    }

    override fun onDispose() {
        events.unsubscribe(this)
        // The ski clips pick their followers themselves: they stop with the scene.
        setupTracks()
    }

    override fun onEvent(event: Any?) {
        // The cast throws for a null or non-Event payload.
        this.onSkiEvent(event as Events.Event)
    }

    override fun onStart() {
        // Physics is set up before placeAt writes velocity through applySpeed.
        physics.setInertia(SpineLandscapeActor.Inertia.INERTIA)
        physics.setFriction(0.5f)
        physics.setSmoothing(false)
        // Frame speed for each clip comes from computeSpeed, which reads track 0 of the spine
        // state.
        grandpa.setProgressFunction { name, progress -> computeSpeed(this, name, progress) }
        grandpa.setAnimationSet(if (this.mode == "run_through") null else "sport2")
        setupTracks()
        // placeAt runs before chooseAnimation, so applySpeed sees the field's current value,
        // ski/push2 on a fresh scene.
        if (mode == "run_through") {
            placeAt(1, VillageLevels.LevelType.ROAD)
            run(ExitAction())
        } else {
            placeAt(DirectionUtils.random(), this.pickLevel())
        }

        // Subscriptions are added after placement and removed in onDispose.
        events.subscribe("beware_road", this)
        events.subscribe("disappear", this)
        this.chooseAnimation()
    }

    override fun canPlay(): Boolean {
        return !this.state.isBlocked() && this.season == "winter"
    }


    fun onSkiEvent(event: Events.Event) {
        if (this.logTracks) {
            p("===" + this.walker.getName() + ".onEvent(" + event.name + ")")
        }
        val name = event.name
        // Only beware_road and disappear are acted on; other names and a null name do nothing.
        if (name != null) {
            when (name) {
                "beware_road" -> {
                    this.roadWarning = true
                    // Detaches the listener of the entry at index 0 so its events stop calling
                    // into this scene, then queues four ski/walk plays whose last completion calls
                    // chooseAnimation again.
                    val track = this.grandpa.getTrackEntries()[0]
                    track?.removeListener()
                    this.playAnimation("ski/walk", 4)
                    return
                }

                "disappear" -> {
                    // A missing source throws; only a tractor's disappearance clears the warning,
                    // and the walk already queued keeps playing.
                    val source = checkNotNull(event.source)
                    if (source.walker.name == "tractor") {
                        this.roadWarning = false
                    }
                    return
                }
                else -> {}
            }
        }
    }

    private fun playStepSound(type: Int, animationName: String, name: String?) {
        // A sound plays only for a named event (type 5) called "snd". Any other animation
        // name throws.
        if (type == 5 && name == "snd") {
            soundPlayer.play(when (animationName) {
                "ski/push2", "ski/walk2" -> "ski_long.ogg"
                "ski/walk" -> "ski_short.ogg"
                else -> throw IllegalStateException("Unexpected name")
            }, volume = 1.0f)
        }
    }

    private fun pickLevel(): VillageLevels.LevelType {
        // ROAD and BACKYARD carry equal weight 0.5, so each pass picks either one half the time.
        val weights = arrayOf(
            0.5f to VillageLevels.LevelType.ROAD,
            0.5f to VillageLevels.LevelType.BACKYARD
        )
        val chooser = WeightedChooser(weights)
        return chooser.pick()
    }


    private fun chooseAnimation() {
        this.currentAnimation = this.animations[random.nextInt(animations.size)]
        // In run_through the pick is overwritten and nothing is queued, so no completion calls
        // back here.
        if (this.mode == "run_through") {
            this.currentAnimation = "ski/push2"
        } else {
            // nextInt(2, 5) yields 2, 3 or 4 plays of the chosen clip.
            this.playAnimation(this.currentAnimation, random.nextInt(2, 5))
        }
    }

    /**
     * Every play sounds steps, but only the last, whose listener is handleEventAndAdvance, chains
     * to the next choice. Example: count 3 sets two plays in the loop (i = 0 with false, i = 1
     * with true) plus the final one with true; count 1 sets only the final one. A null entry from
     * setAnimation throws.
     */
    private fun playAnimation(animation: String, count: Int) {
        this.currentAnimation = animation
        for (i in 0..<count - 1) {
            checkNotNull(spineObject.setAnimation(0, animation, false, i > 0)).setListener { state: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String ->
                handleEvent(this, animation, state, type, entry, name)
            }
        }
        checkNotNull(spineObject.setAnimation(0, animation, false, true)).setListener { state: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String ->
            handleEventAndAdvance(this, animation, state, type, entry, name)
        }
    }

    // Frame ranges are at 30 fps and compared with the track time in seconds.
    override fun getStepOffset(): Float {
        // An empty track 0 gives 0 here, while computeSpeed throws in that case.
        val entry = spine.state.getCurrent(0) ?: return 0.0f
        val animationName = entry.animationName
        val time = entry.trackTime
        when (animationName) {
            "ski/walk" -> {
                // Frames 10..21 span about 0.333 to 0.7 s and 32..43 about 1.067 to 1.433 s;
                // outside both windows the offset is -0.01.
                if ((IntRange(10, 21).first / FRAME_RATE..IntRange(10, 21).last / FRAME_RATE).contains(time)) {
                    return -1.01f
                }
                if ((IntRange(32, 43).first / FRAME_RATE..IntRange(32, 43).last / FRAME_RATE).contains(time)) {
                    return 0.99f
                }
                return -0.01f
            }
            else -> return super.getStepOffset()
        }
    }

    companion object {
        private const val FRAME_RATE = 30f

        private fun handleEvent(grandpaSki: GrandpaSki, animationName: String, state: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String) {
            // Plays the step sound only; it never advances the clip chain.
            grandpaSki.playStepSound(type, animationName, name)
        }

        private fun handleEventAndAdvance(grandpaSki: GrandpaSki, animationName: String, state: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String) {
            grandpaSki.playStepSound(type, animationName, name)
            // Only the last queued entry can start a new animation choice, and only when its
            // listener reports type 3 (complete).
            if (type == 3) {
                grandpaSki.chooseAnimation()
            }
        }

        // Frame ranges are at 30 fps and compared with the track time in seconds.
        private fun computeSpeed(grandpaSki: GrandpaSki, animationName: String, progress: Float): Float {
            val entry = checkNotNull(grandpaSki.spine.state.getCurrent(0))
            val time = entry.trackTime
            val speed: Float = when (animationName) {
                "ski/push2" -> if ((IntRange(4, 13).first / FRAME_RATE..IntRange(4, 13).last / FRAME_RATE).contains(time) || (IntRange(48, 60).first / FRAME_RATE..IntRange(48, 60).last / FRAME_RATE).contains(time)) {
                    12.0f
                } else {
                    0.0f
                }
                "ski/walk" -> if ((IntRange(10, 21).first / FRAME_RATE..IntRange(10, 21).last / FRAME_RATE).contains(time) || (IntRange(32, 46).first / FRAME_RATE..IntRange(32, 46).last / FRAME_RATE).contains(time)) {
                    // The warning halves the walk: 2 * 0.5 = 1 instead of 4 * 0.5 = 2.
                    if (grandpaSki.roadWarning) {
                        2.0f
                    } else {
                        4.0f
                    }
                } else {
                    0.0f
                }
                "ski/walk2" -> if ((IntRange(4, 14).first / FRAME_RATE..IntRange(4, 14).last / FRAME_RATE).contains(time) || (IntRange(33, 44).first / FRAME_RATE..IntRange(33, 44).last / FRAME_RATE).contains(time)) {
                    8.0f
                } else {
                    0.0f
                }
                else -> Float.NaN
            }
            // Every result is halved; the NaN of an unknown clip stays NaN.
            return speed * 0.5f
        }
    }
}
