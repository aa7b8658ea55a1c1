/*
 * Runs a petting scene between a dog and a seated human, alternating the dog's turns with the
 * human's steps. Each dog turn queues a lie-down and petting sequence. The human's step uses up
 * the pet count and queues a petting animation. Once the count is spent, the next step moves the
 * human away and sets a flag, and from then on the dog's turns move the dog away too.
 */
package app.renlatec

import scene.TwoActorActivity
import scene.SceneActions
import action.Wait as DelayAction
import action.Pause as PauseAction
import dog.ScriptDog as DogScene
import app.grandpa.GrandpaBenchScene
import grandma.BenchGrandma as GrandmaBenchScene
import village.CharacterId
import app.village.move.MoveAction

class DogPettingScene(
    a: SceneActions,
    b: SceneActions,
    private val human: CharacterId
) : TwoActorActivity(a, b, TwoActorActivity.StartMode.BOTH) {
    /**
     * Pet steps still to play: with 1, the first playStep pets and the second ends the scene.
     */
    private var remainingPets: Int = 1;
    /**
     * Only playStep sets this and only playTurn reads it, so the dog leaves on its first turn
     * after the human's closing step.
     */
    private var finished: Boolean = false;

    override fun playTurn(s: SceneActions) {
        require(s is DogScene)

        if (finished) {
            s.director.setAction(MoveAction())
        } else {
            s.addAction(PauseAction())
            s.addAction(s.LieDownAction(true))
            // Any human other than GRANDPA gets the grandma petting clip.
            s.addAction(s.DogAnimation(if (human == CharacterId.GRANDPA) "lie/petting_grandpa" else "lie/petting_grandma"))
            s.addAction(s.DogAnimation("idle/lie_default"))
            s.addAction(DelayAction(1000))
        }
    }

    override fun playStep(s: SceneActions) {
        if (remainingPets == 0) {
            s.director.setAction(MoveAction())
            finished = true
        } else {
            remainingPets--
            s.addAction(PauseAction())
            if (human == CharacterId.GRANDPA) {
                check(s is GrandpaBenchScene)
                s.addAction(s.PetDogAnimation("bench/pet_dog"))
            } else if (human == CharacterId.GRANDMA) {
                check(s is GrandmaBenchScene)
                s.addAction(s.PetDogAnimation("bench/pet_dog"))
            }
        }
    }
}
