package level

import arena.LevelRoute
import arena.LevelSpan
import common.Range
import levels.VillageLevels
import levels.VillageLevels.LevelType
import village.VillageLandscape

/**
 * The village's walking levels, front to back, as the arena's nav graph lays them out (see
 * NavGraphOverlay.buildGraph): the strip below the road (z 670), the road (745), the path above
 * it (820, nodes 24 to 22), the yard path by the apple tree (909, nodes 8 to 49, raised 51), the
 * bench row in front of the house (1090, nodes 36 to 3) and the backyard behind it (1500, the back
 * row). Paths between neighbouring levels are the graph's edges between their rows.
 */
class SpineTimeline {
    private val levels: Map<LevelType, VillageLevels> = buildLevels().associateBy { it.levelType as LevelType }
    private val backLine = VillageLevels(LevelType.BACKYARD, VillageLandscape.getBackZ(), Range(-2343.75f, 2812.5f))

    /**
     * The level an animal starts on when nothing placed it yet.
     */
    fun defaultLevels(): VillageLevels = get(LevelType.ABOVE_ROAD)

    fun benchLevels(): VillageLevels = get(LevelType.BENCH)

    /**
     * The ground the farm animals stand on: the backyard.
     */
    fun groundLine(): VillageLevels = get(LevelType.BACKYARD)

    /**
     * The far line at the back of the landscape, behind the backyard.
     */
    fun backLine(): VillageLevels = backLine

    fun get(type: LevelType): VillageLevels {
        return levels[type] ?: throw IllegalArgumentException("no level $type")
    }

    fun find(id: LevelRoute.LevelId): VillageLevels? = levels[id]

    fun getLevels(): Collection<VillageLevels> = levels.values

    /**
     * The level a path leads to from [id] in vertical direction [direction] (3 up, 4 down), or
     * null where no path goes that way.
     */
    fun neighbour(id: LevelRoute.LevelId, direction: Int): VillageLevels? {
        val index = CHAIN.indexOf(id)
        if (index < 0) return null
        val next = when (direction) {
            3 -> index + 1
            4 -> index - 1
            else -> return null
        }
        return CHAIN.getOrNull(next)?.let { get(it) }
    }

    /**
     * The route of an animal standing on [id]: its level and the paths up and down from it.
     */
    fun routeOf(id: LevelRoute.LevelId): LevelRoute {
        val up = neighbour(id, 3)?.let { LevelRoute.Link(3, PATH_SPEED) }
        val down = neighbour(id, 4)?.let { LevelRoute.Link(4, PATH_SPEED) }
        return LevelRoute(id, up, down)
    }

    private fun buildLevels(): List<VillageLevels> {
        return listOf(
            VillageLevels(LevelType.BELOW_ROAD, 670f, Range(-1250f, 1437.5f)),
            VillageLevels(LevelType.ROAD, 745f, Range(-2343.75f, 2812.5f)),
            VillageLevels(LevelType.ABOVE_ROAD, 820f, Range(-1250f, 1437.5f), 0f, spans(820f, 3, TREE_PATHS)),
            VillageLevels(
                LevelType.TREE, 909f, Range(-470f, 320f), 51f,
                spans(909f, 4, TREE_PATHS) + spans(909f, 3, BENCH_PATHS)
            ),
            VillageLevels(
                LevelType.BENCH, 1090f, Range(-500f, 550f), 0f,
                spans(1090f, 4, BENCH_PATHS) + spans(1090f, 3, BACKYARD_PATHS)
            ),
            VillageLevels(LevelType.BACKYARD, 1500f, Range(-2343.75f, 2812.5f), 0f, spans(1500f, 4, BACKYARD_PATHS))
        )
    }

    private fun spans(z: Float, verticalDirection: Int, xs: FloatArray): List<LevelSpan> {
        return xs.map { x -> LevelSpan(x, z).apply { addEntry(verticalDirection) } }
    }

    companion object {
        /** The levels joined by paths, from the front (down) to the back (up). */
        private val CHAIN = listOf(LevelType.ABOVE_ROAD, LevelType.TREE, LevelType.BENCH, LevelType.BACKYARD)

        /** Walking speed on a path between levels, in world units per second. */
        private const val PATH_SPEED = 70f

        /** Edges 47-8, 5-7, 0-52 and 48-49 of the nav graph (x midpoints). */
        private val TREE_PATHS = floatArrayOf(-461.5f, -155f, 20f, 300.6f)

        /** Edges 8-36, 7-9, 52-2 and 49-18-3. */
        private val BENCH_PATHS = floatArrayOf(-485f, -120f, 67f, 250f)

        /** Edges 36-43, 45-12 and 3-20. */
        private val BACKYARD_PATHS = floatArrayOf(-575f, -409.7f, 207.2f)
    }
}
