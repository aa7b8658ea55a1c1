package interaction

import app.grandpa.Grandpa
import app.renlatec.DogEatsSausage
import dog.Dog

/**
 * Grandpa gives the dog a lump of sugar: the sausage feeding with sugar instead.
 */
class SugarInteraction(grandpa: Grandpa, dog: Dog) : DogEatsSausage(grandpa, dog) {
    override fun foodName(): String = "sugar"
}
