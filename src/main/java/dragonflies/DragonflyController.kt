package dragonflies

import village.VillageArena

/**
 * Makes the dragonflies that visit the pond.
 */
class DragonflyController(private val arena: VillageArena) {

    /** A new dragonfly, hidden in the arena until a script flies it. */
    fun createDragonfly(): Dragonfly {
        val dragonfly = Dragonfly(arena)
        dragonfly.isVisible = false
        arena.getContainer().addChild(dragonfly)
        return dragonfly
    }
}
