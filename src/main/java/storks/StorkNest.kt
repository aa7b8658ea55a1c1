package storks

import arena.ActorAnimal
import village.VillageArena

/**
 * The storks' nest on the roof of the house.
 */
class StorkNest(arena: VillageArena) : ActorAnimal(arena) {
    init {
        name = "stork_nest"
        assetName = "grandpa"
        atlasName = "grandpa"
        atlasPaths = arrayOf("stork_nest.skel")
        setScale(0.6f)
    }

    /**
     * Puts the nest on the roof ([StorkController.NEST_X], [StorkController.NEST_Y],
     * [StorkController.NEST_Z]) and shows it; its skeleton must be loaded.
     */
    fun start() {
        worldX = StorkController.NEST_X
        worldY = StorkController.NEST_Y
        worldZ = StorkController.NEST_Z
        isVisible = true
        setAnimation(0, "idle", true)
    }
}
