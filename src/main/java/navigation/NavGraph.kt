package navigation

import geom.Vector2
import java.util.PriorityQueue

/**
 * A walking graph on the ground plane: nodes with ids at world (x, z) positions and undirected
 * edges between them. Paths follow the edges, shortest by ground distance.
 */
class NavGraph {
    private val nodes = LinkedHashMap<Int, Node>()
    private val edges = ArrayList<Edge>()
    private val neighbours = HashMap<Int, MutableList<Int>>()

    class Node(private val id: Int, private val position: Vector2) {
        fun getId(): Int {
            return id
        }

        fun getPosition(): Vector2 {
            return position
        }
    }

    class Edge(private val from: Int, private val to: Int) {
        fun getFrom(): Int {
            return from
        }

        fun getTo(): Int {
            return to
        }
    }

    /** Adds a node; a second node with the same id replaces the first one's position. */
    fun addNode(id: Int, position: Vector2) {
        nodes[id] = Node(id, position)
    }

    /**
     * Adds an edge between two nodes already added. An edge given twice (either way round) is kept
     * once for walking, but is listed as given.
     */
    fun addEdge(from: Int, to: Int) {
        require(nodes.containsKey(from) && nodes.containsKey(to)) { "edge $from-$to refers to a missing node" }
        edges.add(Edge(from, to))
        val a = neighbours.getOrPut(from) { ArrayList() }
        if (to !in a) a.add(to)
        val b = neighbours.getOrPut(to) { ArrayList() }
        if (from !in b) b.add(from)
    }

    fun getEdgeCount(): Int {
        return edges.size
    }

    fun getEdge(index: Int): Edge? {
        return edges.getOrNull(index)
    }

    fun getNode(id: Int): Node {
        return nodes[id] ?: throw IllegalArgumentException("no node $id in the graph")
    }

    /** The nodes are also the village's named places: location [id] is node [id]. */
    fun getLocation(id: Int): Node {
        return getNode(id)
    }

    fun getNodes(): Map<Int, Node> {
        return nodes
    }

    /**
     * The node ids of the shortest path from [from] to [to] along the edges, both ends included;
     * an empty list when [to] cannot be reached.
     */
    fun findPath(from: Int, to: Int): List<Int> {
        getNode(from)
        getNode(to)
        val distance = HashMap<Int, Float>()
        val previous = HashMap<Int, Int>()
        val queue = PriorityQueue<Pair<Int, Float>>(compareBy { it.second })
        distance[from] = 0f
        queue.add(from to 0f)
        while (queue.isNotEmpty()) {
            val (id, d) = queue.poll()
            if (d > (distance[id] ?: Float.MAX_VALUE)) continue
            if (id == to) break
            for (next in neighbours[id].orEmpty()) {
                val nd = d + (getNode(next).getPosition() - getNode(id).getPosition()).length()
                if (nd < (distance[next] ?: Float.MAX_VALUE)) {
                    distance[next] = nd
                    previous[next] = id
                    queue.add(next to nd)
                }
            }
        }
        if (!distance.containsKey(to)) return emptyList()
        val path = ArrayList<Int>()
        var id: Int? = to
        while (id != null) {
            path.add(id)
            id = previous[id]
        }
        path.reverse()
        return path
    }
}
