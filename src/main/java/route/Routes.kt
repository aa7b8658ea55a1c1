package route

import common.Range
import geom.Vector2
import levels.VillageLevels.LevelType

/**
 * The village's walking routes, one per level: each is a chain of ground points (x, z) from its
 * west end to its east end.
 */
class Routes(private val routes: List<Route>) {

    fun getRoute(index: Int): Route {
        return routes[index]
    }

    fun getRoutes(): List<Route> {
        return routes
    }

    /**
     * A route along the level [zone], through [points] in walking order.
     */
    class Route(val zone: LevelType, private val points: List<Vector2>) {
        init {
            require(points.isNotEmpty()) { "route along $zone has no points" }
        }

        fun getStart(): Vector2 {
            return points.first()
        }

        /** The depth of the route: the mean z of its points (a back row is slightly staggered). */
        fun getZ(): Float {
            return points.map { it.y }.average().toFloat()
        }

        /** The x span the route covers. */
        fun getRange(): Range {
            return Range(points.minOf { it.x }, points.maxOf { it.x })
        }
    }
}
