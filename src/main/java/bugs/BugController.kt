package bugs

import village.VillageArena

/**
 * Makes the beetles that visit the yard.
 */
class BugController(private val arena: VillageArena) {

    /** A new beetle, hidden in the arena until a script flies it in. */
    fun createBug(): Bug {
        val bug = Bug(arena)
        bug.isVisible = false
        arena.getContainer().addChild(bug)
        return bug
    }
}
