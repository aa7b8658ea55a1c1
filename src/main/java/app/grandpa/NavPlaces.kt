package app.grandpa

import geom.Vector2
import village.VillageArena

/**
 * The places of the village by nav graph node id (2 house door, 8 tree, 20 chicken yard, 33
 * well, 34 bench, 24/5/0/23/1/21/22 the front road). Scenes call them locations, places, lots
 * or route points; they are all nodes of the arena's nav graph.
 */
class NavPlaces(private val arena: VillageArena) {
    /**
     * A node and its ground position (x, z). The position getters return copies.
     */
    class Place(val id: Int, private val position: Vector2) {
        fun toVec(): Vector2 = Vector2(position.x, position.y)

        fun getPoint(): Vector2 = toVec()

        fun getPosition(): Vector2 = toVec()
    }

    fun getPoint(id: Int): Place {
        return Place(id, arena.getNavGraph().getNode(id).getPosition())
    }

    fun getLocation(id: Int): Place = getPoint(id)

    fun getPlace(id: Int): Place = getPoint(id)

    fun getLot(id: Int): Place = getPoint(id)

    /**
     * The node nearest to the ground point [position] (x, z).
     */
    fun nearest(position: Vector2): Int {
        return arena.getNavGraph().getNodes().values.minBy { (it.getPosition() - position).length() }.getId()
    }

    /**
     * The nodes from [from] to [to] along the graph's edges, both included. With an unknown start
     * (-1) the path is the destination alone.
     */
    fun findPath(from: Int, to: Int): List<Int> {
        if (from == -1 || from == to) return listOf(to)
        return arena.getNavGraph().findPath(from, to)
    }
}
