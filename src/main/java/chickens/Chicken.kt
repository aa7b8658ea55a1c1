/*
 * A hen actor in the village arena: it takes the caller's name and draws its chicken skeleton from
 * the grandpa asset and atlas.
 */
package chickens

import arena.ActorAnimal
import village.VillageArena

/**
 * One hen of the flock.
 */
class Chicken(arena: VillageArena, name: String) : ActorAnimal(arena) {
    init {
        // ChickenFlock passes one name per hen from its name sequence.
        this.name = name
        assetName = "grandpa"
        atlasName = "grandpa"
        atlasPaths = arrayOf("chicken.skel")
        setScale(0.78124994f)
    }
}
