package scene

import common.Range
import levels.VillageLevels.LevelType
import random.Randoms
import route.Routes
import village.VillageLandscape

/**
 * What the village shows on screen: once attached to its landscape it knows which stretch of each
 * zone (ROAD, ABOVE_ROAD, BENCH, TREE) is in view, and picks zones for the actors to appear in.
 */
class VillageView(private val routes: Routes) {
    private var landscape: VillageLandscape? = null
    private val zoneMap = ZoneMap()

    fun getZoneMap(): ZoneMap {
        return zoneMap
    }

    /**
     * Binds the view to [landscape]; from now on the zone ranges are clipped to what its
     * projector shows.
     */
    fun attach(landscape: VillageLandscape) {
        this.landscape = landscape
    }

    /**
     * The world x range visible at depth [z]: the screen spans twice the projector's centre x.
     * Before [attach] nothing is known to be hidden, so the whole x axis counts as visible.
     */
    fun getVisibleRange(z: Float): Range {
        val projector = landscape?.getProjector() ?: return Range(-Float.MAX_VALUE, Float.MAX_VALUE)
        return Range(projector.screenToWorldX(0f, z), projector.screenToWorldX(2f * projector.centerX, z))
    }

    /**
     * The zones actors are placed in, each along its route.
     */
    inner class ZoneMap {
        private fun routeOf(zone: LevelType): Routes.Route {
            return routes.getRoutes().firstOrNull { it.zone == zone }
                ?: throw IllegalArgumentException("no route for zone $zone")
        }

        /** The depth of [zone]. */
        fun getZ(zone: LevelType): Float {
            return routeOf(zone).getZ()
        }

        /**
         * The stretch of [zone] that is in view: its route's x span clipped to the screen; the
         * centre of that span when the route is out of view.
         */
        fun getRange(zone: LevelType): Range {
            val route = routeOf(zone)
            val span = route.getRange()
            val visible = getVisibleRange(route.getZ())
            val start = maxOf(span.start, visible.start)
            val end = minOf(span.end, visible.end)
            if (start > end) return Range(span.getCenter())
            return Range(start, end)
        }

        /**
         * A zone picked evenly among those with at least [MIN_VISIBLE_WIDTH] of their route in
         * view (among all of them when none is).
         */
        fun randomZone(): LevelType {
            val visible = ZONES.filter { getRange(it).let { r -> r.end - r.start >= MIN_VISIBLE_WIDTH } }
            return Randoms.pick(visible.ifEmpty { ZONES })
        }
    }

    companion object {
        private val ZONES = listOf(LevelType.ROAD, LevelType.ABOVE_ROAD, LevelType.BENCH, LevelType.TREE)
        private const val MIN_VISIBLE_WIDTH = 200f
    }
}
