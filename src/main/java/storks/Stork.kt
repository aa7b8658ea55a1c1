package storks

import arena.ActorAnimal
import village.VillageArena

/**
 * A stork: it flies over the village, lands on its nest on the roof, or brings a baby.
 */
class Stork(arena: VillageArena, name: String) : ActorAnimal(arena) {
    init {
        this.name = name
        assetName = "grandpa"
        atlasName = "grandpa"
        atlasPaths = arrayOf("stork.skel")
        setScale(0.6f)
    }

    /** Shows or hides the baby bundle the stork carries in its beak. */
    fun setBundle(visible: Boolean) {
        spine.setAttachment("bundle", if (visible) "bundle" else "")
    }
}
