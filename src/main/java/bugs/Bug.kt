package bugs

import arena.ActorAnimal
import village.VillageArena

/**
 * A beetle: it flies in, crawls about on the ground and flies off.
 */
class Bug(arena: VillageArena) : ActorAnimal(arena) {
    init {
        name = "bug"
        assetName = "grandpa"
        atlasName = "grandpa"
        atlasPaths = arrayOf("bug.skel")
        setScale(0.4f)
    }
}
