/*
 * Walks grandpa around the house as a repeatable scene with no motion inertia. Preparation queues
 * a walk to 45, a reversed turn and four turning clips, then a walk to 11, a turn and the matching
 * clips. doPlay sets the animator speed to 10, places the actor at BENCH and adds a one-unit wait.
 */
package app.grandpa

import app.animation.AnimationActions
import landscape.spine.SpineLandscapeActor as SpineActor
import app.walk.GoToAction
import app.walk.TurnAction

class GrandpaWalkAroundHouseScene : GrandpaScene("grandpa_walk_around_house") {
    init {
        getMotion().setInertia(SpineActor.Inertia.NO_INERTIA)
        setRepeatable(true)
    }

    override fun doPrepare() {
        addAction(GoToAction(45))
        val w0 = TurnAction()
        w0.setReverse(true)
        addAction(w0)

        addAction(AnimationActions.Play("walk/0_to_from_45", "all"))
        addAction(AnimationActions.Play("walk/from_45_to_from_90", "all", true))
        addAction(AnimationActions.Play("walk/from_90_to_from_45", "all"))
        addAction(AnimationActions.Play("walk/from_45_to_0", "all"))
        addAction(GoToAction(11))
        addAction(TurnAction())
        addAction(AnimationActions.Play("walk/0_to_45", "all"))
        addAction(AnimationActions.Play("walk/45_to_90", "all", true))
        addAction(AnimationActions.Play("walk/90_to_45", "all"))
        addAction(AnimationActions.Play("walk/45_to_0", "all"))
    }

    /**
     * resetState runs after the base finish handling; setRepeatable lets this scene play again.
     */
    override fun onFinished() {
        super.onFinished()
        resetState()
    }

    override fun doPlay() {
        // Runs the clips at speed 10 from place 34.
        getAnimator().setSpeed(10f)

        placeAt(BENCH)
        addAction(AnimationActions.Wait(1))
    }
}
