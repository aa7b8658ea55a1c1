package dragonflies

import arena.ActorAnimal
import village.VillageArena

/**
 * A dragonfly: it darts and hovers over the pond.
 */
class Dragonfly(arena: VillageArena) : ActorAnimal(arena) {
    init {
        name = "dragonfly"
        assetName = "grandpa"
        atlasName = "grandpa"
        atlasPaths = arrayOf("dragonfly.skel")
        setScale(0.5f)
    }
}
