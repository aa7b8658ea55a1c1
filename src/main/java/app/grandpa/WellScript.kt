/*
 * Plays grandpa's trip to the well. He goes to node 33 and fills his buckets while the well's own
 * animation is kept in time with his. He then follows a SpeechAction to HOUSE_DOOR and goes into
 * the house through a fixed walk-in transition. A step listener, added at the end of init and
 * removed in dispose, plays bucket sounds. Events on grandpa's take-water animation play the
 * bucket, pour and handle sounds.
 */
package app.grandpa

import action.ActionBase
import geom.Vector2 as Point2
import landscape.spine.SpineLandscapeActor
import naming.NameSequence
import random.Randoms.pick as randomItem
import app.scene.ExitAction
import app.scene.trySetAnimation
import app.village.move.IdleAction
import app.village.move.SpeechAction
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

class WellScript : GrandpaScene("grandpa_well") {
    private val well: SpineLandscapeActor
        get() = this.village.well

    private fun onStepStart(foot: Int) {
        // Foot 1 plays the first bucket sound, foot 2 the second.
        val soundIndex = if (foot == 0) 0 else foot - 1
        this.soundPlayer.play(BUCKET_SOUND_NAMES[soundIndex] + ".ogg", volume = 0.1f)
    }

    override fun getAnimationName(horizon: Float, flipped: Boolean): String {
        // Only the walk animation is swapped. When flipped, a horizon under 20 gives the
        // empty-bucket walk for direction 1 and the full-bucket walk otherwise, while 20 or more
        // gives the 45° diagonal. Unflipped walks use the walk from 45°. Example: flipped, horizon
        // 15 and direction 2 give well/walk_full_bucket.
        if (this.animState.currentName() == "walk") {
            if (flipped) {
                if (horizon < 20.0f) {
                    return if (this.direction == 1) {
                        "well/walk_empty_bucket"
                    } else {
                        "well/walk_full_bucket"
                    }
                } else {
                    return "well/diagonal_walk_45"
                }
            } else {
                return "well/diagonal_walk_from_45"
            }
        } else {
            return super.getAnimationName(horizon, flipped)
        }
    }

    override fun dispose() {
        this.grandpa.stepEvents().removeListener(this::onStepStart)
    }

    override fun init() {
        this.baseOffset = 0.0f
        // From ROAD, grandpa turns to direction 1 and moves to node 33. From anywhere else he is
        // placed at ROAD and plays a looping SpeechAction to 33 that cannot be skipped.
        if (this.isAt(ROAD)) {
            this.direction = 1
            this.moveTo(33)
        } else {
            this.startAt(ROAD)
            val m = SpeechAction(33)
            m.looping = true
            m.isSkippable = false
            this.play(m)
        }

        this.play(TakeWaterAction())
        this.play(SpeechAction(HOUSE_DOOR))
        this.play(IdleAction())
        val b = Grandpa.GrandpaWalkAction(this.grandpa)
        b.isInterruptible = false
        b.setClips(Pair("well/home_in_45", "open_home_in_well"))
        this.play(b)
        this.play(ExitAction())
        this.grandpa.stepEvents().addListener(this::onStepStart)
    }

    /**
     * Direction is set to 1 before the check, so it changes even when a value other than 1 throws.
     */
    override fun getExitTransition(n: Int): Pair<String, String> {
        this.direction = 1
        if (n != 1) {
            throw IllegalArgumentException("Failed requirement.")
        }
        return Pair("well/home_out", "open_home_out")
    }

    /**
     * home_out switches instantly and home_in_45 blends over 0.25; any other pair uses the default
     * duration.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (next.contains("home_out")) {
            return 0.0f
        } else if (next.contains("home_in_45")) {
            return 0.25f
        } else {
            return super.getTransitionDuration(cur, next)
        }
    }

    inner class TakeWaterAction : ActionBase() {
        private val name = "takeWater"

        override fun getName(): String {
            return this.name
        }

        override fun update(delta: Float) {
            // keeps the well animation in step with grandpa's take-water animation
            val c = this@WellScript.animState.tracks()[0]
            val s = this@WellScript.well.spine.state
            val e = s.getCurrent(0)
            if (c != null && e != null) {
                e.trackTime = c.trackTime
            }

            if (c != null && !c.isComplete) {
                return
            }

            this.finish()
        }

        override fun start() {
            // checkNotNull throws IllegalStateException if the animation could not be set, so the
            // action never runs without its event listener.
            val entry = checkNotNull(this@WellScript.spine.trySetAnimation(0, "well/take_water2", false))
            entry.setListener(::onEvent)

            this@WellScript.well.spine.setAnimation(0, "animation2", false, false)
            val velocity = this@WellScript.physics.getVelocity()
            val point = Point2(0.0f)
            // Velocity components 0 and 2 are overwritten from the point's two coordinates.
            velocity.components()[0] = point.toArray()[0]
            velocity.components()[2] = point.toArray()[1]
        }

        private fun onEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String) {
            // Only type-5 events play sounds, and unknown event names are ignored.
            if (type == 5) {
                when (eventName) {
                    "put_buckets" -> {
                        this@WellScript.soundPlayer.play(randomItem(BUCKET_SOUND_NAMES) + ".ogg", volume = 0.2f)
                    }

                    "pour_water" -> {
                        this@WellScript.soundPlayer.play("well_fill.ogg", volume = 0.5f)
                    }

                    "rotate_well_handle" -> {
                        this@WellScript.soundPlayer.play("well_rotate.ogg")
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The same name list serves both the step sounds and the random put_buckets sound.
         */
        private val BUCKET_SOUND_NAMES = NameSequence.build("well_bucket_", 2, 1)
    }
}
