/*
 * Drives a stick-fetch routine between grandpa and a dog, one round at a time. nextPhase rolls the
 * round's phase and flags, and playTurn and playStep read them to queue matching animation
 * sequences. runDogStick and playForcedOrPet then add the forced-release or petting tail. A
 * separate stick prop is placed by showStick and shown or hidden by frame-timed callbacks during
 * the pickup and drop animations. Once isActivityDone reports true, each side may enter the
 * sticking activity and then runs its base activity.
 */
package app.renlatec

import action.AnimAction
import actions.ClearAction
import app.grandpa.Grandpa
import app.grandpa.GrandpaScene
import app.village.move.StickVisibilityAction
import dog.Dog
import dog.ScriptDog
import geom.Vector2 as Vec2
import landscape.spine.SpineLandscapeActor
import random.RandomSource
import rs.core.severe
import scene.SceneActions
import base.DirectionUtils
import village.PropFactory

/**
 * Stick game between grandpa and the dog over a shared counter. playTurn (grandpa's side) acts on
 * odd counts and playStep (the dog's) on even ones, each bumping the counter by one. The round is
 * picked by nextPhase.
 */
class StickPlayScript(grandpa: Grandpa, dog: Dog): StickBaseScene("play_dog_stick", grandpa, dog) {
    companion object {
        val STICK_X = 120f
        /**
         * The hand position relative to the actor: 55 units along the facing given by the sign of
         * stepLength, and 2 above baseZ.
         */
        private val HAND_OFFSET = Vec2(55f, 2f)
    }

    /**
     * Holds the previous round's forceRelease. When true, this round skips the pickup and
     * waiting_2 animations.
     */
    private var previousForced = false
    private var forceRelease = false
    private var fakeFail = false
    private var petting = false
    private var sticking = false
    private val stickView: SpineLandscapeActor = PropFactory.createStick(grandpa.landscape)
    /**
     * IDLE only until the first nextPhase call, because nextPhase always assigns one of the two
     * throw phases.
     */
    private var phase = StickAction.IDLE

    init {
        stickOffset = STICK_X
    }


    fun getStickView(): SpineLandscapeActor {
        return stickView
    }

    fun showStick() {
        // Shows the stick prop at the hand position.
        stickView.setWorldPositionXZ(stickPosition())
        stickView.setVisible(true)
    }

    /**
     * For example, offsetX 300 with a negative stepLength gives x 245 and z baseZ + 2.
     */
    private fun stickPosition(): Vec2 {
        val offset = HAND_OFFSET
        return Vec2(offsetX + DirectionUtils.sign(stepLength) * offset.asArray()[0], baseZ + offset.asArray()[1])
    }

    enum class StickAction {
        IDLE,
        THROW_BRING_BACK,
        FAKE_THROW_JUMP_CATCH_BRING_BACK
    }

    /**
     * Round 0 hands off to startFirst. Later rounds queue the phase's sequence, and runDogStick
     * adds the forced-release or petting tail.
     */
    override fun playTurn(s: SceneActions) {
        require(s is GrandpaScene)
        if (getCounter() % 2 == 0) return
        setCounter(getCounter() + 1)
        if (getRound() == 0) {
            startFirst(s)
            return
        }

        when (phase) {
            StickAction.THROW_BRING_BACK -> {
                s.addAction(StickVisibilityAction(false))
                s.addAction(ClearAction())
                if (!previousForced) {
                    s.addAction(PickupStickAnimation("dog/stick_play/pickup_stick"))
                }
                s.playAnimQueued("dog/stick_play/throw_stick")
                s.addAction(AnimAction(if (RandomSource.nextBoolean()) "dog/stick_play/idle" else "dog/stick_play/idle2"))
                runDogStick(s)
            }

            StickAction.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                s.addAction(ClearAction())
                if (!previousForced) {
                    s.addAction(PickupStickAnimation("dog/stick_play/pickup_stick"))
                }
                s.playAnim("dog/stick_play/throw_stick_fake")
                s.addAction(AnimAction("dog/stick_play/laugh"))
                s.addAction(StickVisibilityAction(false))
                s.addAction(ClearAction())
                s.playAnimQueued("dog/stick_play/throw_stick")
                s.playAnimQueued("dog/stick_play/happy")
                runDogStick(s)
            }

            StickAction.IDLE -> {}
        }

        // Checked after queueing. Sticking enters its own activity before the base activity
        // resumes.
        if (isActivityDone()) {
            if (sticking) {
                enterStickActivity(s)
            }
            runBaseActivity(s)
        }
    }

    /**
     * Mirror of playTurn for even counts, so this side moves first at counter 0. It requires a
     * ScriptDog and builds its failure message with severe.
     */
    override fun playStep(s: SceneActions) {
        require(s is ScriptDog) { severe("not ScriptDog, s=$s") }
        if (getCounter() % 2 != 0) return
        setCounter(getCounter() + 1)
        if (getRound() == 0) {
            startSecond(s)
            return
        }
        when (phase) {
            StickAction.THROW_BRING_BACK -> {
                s.addAction(ClearAction())
                s.playAnim("grandpa/stick_play/pickup_stick")
                if (!previousForced) {
                    s.playAnim("grandpa/stick_play/waiting_2")
                }
                // fakeFail swaps the fetch-and-return pair for the single fail animation.
                if (fakeFail) {
                    s.playAnim("grandpa/stick_play/run_for_stick_fail")
                }
                else {
                    s.playAnim("grandpa/stick_play/run_for_stick")
                    s.playAnim("grandpa/stick_play/run_back_with_stick")
                }
                playForcedOrPet(s)
            }

            StickAction.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                s.addAction(ClearAction())
                s.playAnimQueued("grandpa/stick_play/default_to_waiting")
                if (!previousForced) {
                    s.playAnim("grandpa/stick_play/waiting_2")
                }
                s.playAnimQueued("grandpa/stick_play/run_for_nothing")
                s.playAnimQueued("grandpa/stick_play/angry_for_nothing")
                s.addAction(ClearAction())
                s.playAnimQueued("grandpa/stick_play/jump_bite_stick")
                s.playAnimQueued("grandpa/stick_play/jump_bite_stick_back_fast")
                playForcedOrPet(s)
            }

            StickAction.IDLE -> {}
        }
        if (isActivityDone()) {
            if (sticking) {
                enterSticking(s)
            }
            runBaseActivity(s)
        }
    }

    /**
     * Forced release replaces both the drop and the pet. Otherwise the drop always plays, and
     * petting adds the pet animation after it.
     */
    private fun playForcedOrPet(s: SceneActions) {
        if (forceRelease) {
            s.addAction(ClearAction())
            s.playAnimQueued("grandpa/stick_play/forced_stick_release")
            return
        }
        s.addAction(DropStickAnimation())
        if (petting) {
            s.addAction(ClearAction())
            // the dog sits one unit below baseZ only while the pet animation plays, then is restored.
            s.addCallback {
                dog.setWorldZ(baseZ - 1)
            }

            s.playAnimQueued("human/pet/pet_1")

            s.addCallback {
                dog.setWorldZ(baseZ)
            }
        }
    }

    private fun runDogStick(s: SceneActions) {
        if (forceRelease) {
            s.addAction(ClearAction())
            s.addCallback {
                // Grandpa holds the dog at -106 for the release animation only, then lets it go.
                grandpa.attachActor(dog, -106f)
            }
            s.playAnim("dog/stick_play/forced_stick_release")

            s.addCallback {
                grandpa.detachActor(dog)
            }
            return
        }
        if (petting) {
            s.addAction(ClearAction())
            s.playAnim("dog/stick_play/pet_1")
        }
    }

    /**
     * Each call draws in a fixed order. Phase comes first, with 70% going to a plain throw and the
     * rest to the fake throw. Then forceRelease at 30%, then petting at 30% only without forced
     * release (21% before the extra roll), then fakeFail at 30%, then the extra roll.
     */
    override fun nextPhase() {
        if (phase != StickAction.IDLE) {
            // Skipped on the first call, while phase is still IDLE, so previousForced stays false
            // for the first round.
            previousForced = forceRelease
        }

        val r = RandomSource
        phase = if (r.nextFloat() < 0.7f) StickAction.THROW_BRING_BACK else StickAction.FAKE_THROW_JUMP_CATCH_BRING_BACK

        forceRelease = r.nextFloat() < 0.3f
        petting = !forceRelease && r.nextFloat() < 0.3f

        fakeFail = r.nextFloat() < 0.3f

        // A second 25% roll, also only without forced release. It forces petting and blocking.
        // Sticking additionally needs round above 3 and a 50% roll.
        sticking = false
        if (!forceRelease && r.nextFloat() < 0.25f) {
            petting = true

            isBlocked = true

            sticking = getRound() > 3 && r.nextFloat() < 0.5f
            if (sticking) {
                startSticking(this.stickDirection)
            }
        }

    }

    /**
     * Takes trackTime of the body's track 0 times 30 as the frame and shows the prop only below
     * frame 20. For example, 0.5 gives frame 15, which is visible, and 0.7 gives 21, which is
     * hidden. It errors if track 0 is empty.
     */
    private inner class PickupStickAnimation(animName: String) : AnimAction(animName) {
        init {
            this.setCallback {
                val tr = (this.scene.body.trackEntries[0] ?: error("Required value was null.")).trackTime
                // current frame of the running track
                val frame = (tr * 30).toInt()
                stickView.setVisible(frame < 20)
            }
        }
    }

    /**
     * The opposite rule: the prop shows only after frame 20. At exactly frame 20, a trackTime from
     * about 0.667 up to 0.7, both animation classes hide it.
     */
    inner class DropStickAnimation : AnimAction("grandpa/stick_play/drop_stick") {
        init {
            this.setCallback {
                val tr = (this.scene.body.trackEntries[0] ?: error("Required value was null.")).trackTime
                // current frame of the running track
                val frame = (tr * 30).toInt()
                stickView.setVisible(frame > 20)
            }
        }
    }
}
