package village

import geom.Vector2
import levels.VillageLevels.LevelType
import navigation.NavGraph
import route.Routes

/**
 * The ground plan of the village: the navigation graph (the one the debug overlay draws), the
 * walking routes along each level, and the overlay itself, shown while the landscape property
 * "show_nav_graph" is on.
 */
class VillageLayout(arena: VillageArena) {
    private val overlay = NavGraphOverlay(arena)
    private val routeTable: Routes by lazy { buildRoutes() }

    fun getNavGraph(): NavGraph {
        return overlay.graph
    }

    fun getRoutes(): Routes {
        return routeTable
    }

    /**
     * Shows or hides the nav graph overlay after the landscape's "show_nav_graph" property.
     */
    fun update() {
        overlay.update()
    }

    /**
     * Route 0 is the yard path from the apple tree (node 8) east; then the path above the road,
     * the bench row, the backyard path and the road itself. The graph routes are the shortest
     * paths between their end nodes; the road has no nodes and runs straight at [ROAD_Z] across
     * the graph's whole width.
     */
    private fun buildRoutes(): Routes {
        val graph = getNavGraph()
        val xs = graph.getNodes().values.map { it.getPosition().x }
        return Routes(
            listOf(
                graphRoute(LevelType.TREE, 8, 49),
                graphRoute(LevelType.ABOVE_ROAD, 24, 22),
                graphRoute(LevelType.BENCH, 36, 3),
                graphRoute(LevelType.BACKYARD, 39, 32),
                Routes.Route(LevelType.ROAD, listOf(Vector2(xs.min(), ROAD_Z), Vector2(xs.max(), ROAD_Z)))
            )
        )
    }

    private fun graphRoute(zone: LevelType, from: Int, to: Int): Routes.Route {
        val graph = getNavGraph()
        val path = graph.findPath(from, to)
        check(path.isNotEmpty()) { "no path from $from to $to for $zone" }
        return Routes.Route(zone, path.map { graph.getNode(it).getPosition() })
    }

    companion object {
        /** The road runs between the path below it (z 670) and the path above it (z 820). */
        private const val ROAD_Z = 745f
    }
}
