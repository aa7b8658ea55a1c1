package storks

import rs.core.task.CompositeTask
import rs.core.task.Task
import village.VillageArena

/**
 * The storks of the village: the nest on the roof and the two storks that fly to it. They are made
 * on first use and put in the arena; after the arena has disposed them they are made anew.
 */
class StorkController(private val arena: VillageArena) {
    private var nest: StorkNest? = null
    private var stork: Stork? = null
    private var secondStork: Stork? = null

    fun getNest(): StorkNest {
        val existing = nest
        if (existing != null && !existing.isDisposed) return existing
        val created = StorkNest(arena)
        created.isVisible = false
        arena.getContainer().addChild(created)
        nest = created
        return created
    }

    fun getStork(): Stork {
        val existing = stork
        if (existing != null && !existing.isDisposed) return existing
        val created = createStork("stork")
        stork = created
        return created
    }

    fun getSecondStork(): Stork {
        val existing = secondStork
        if (existing != null && !existing.isDisposed) return existing
        val created = createStork("stork2")
        secondStork = created
        return created
    }

    /**
     * Loads the nest and both storks; null when all of them are loaded already.
     */
    fun load(): Task? {
        val task = CompositeTask()
        task.addOrNot(getNest().load())
        task.addOrNot(getStork().load())
        task.addOrNot(getSecondStork().load())
        if (task.getChildren().isEmpty()) return null
        task.start()
        return task
    }

    private fun createStork(name: String): Stork {
        val created = Stork(arena, name)
        created.isVisible = false
        arena.getContainer().addChild(created)
        return created
    }

    fun getArena(): VillageArena {
        return arena
    }

    companion object {
        /** The nest sits on the ridge of the house roof, above the door. */
        const val NEST_X = -40f
        const val NEST_Y = 420f
        const val NEST_Z = 1225f

        /** The height and depth storks fly at over the village. */
        const val SKY_Y = 560f
        const val SKY_Z = 1400f

        const val FLIGHT_SPEED = 160f
        const val EDGE_MARGIN = 120f
    }
}
