package app.village.move

import geom.Vector2

/**
 * A walk to a nav node, or through several nodes one after the other. A walk that is not
 * [isSkippable] still arrives when it is cancelled: the actor is put at the destination.
 */
class SpeechAction : MoveScript {
    private val legs = ArrayDeque<Int>()

    var isSkippable = true

    constructor(node: Int) : super(node)

    /**
     * Walks to each of [nodes] in turn.
     */
    constructor(nodes: Array<Int>) : super(nodes.first()) {
        legs.addAll(nodes.drop(1))
    }

    /**
     * Walks to [node] moved by [offset] (x, z); [exact] puts the actor exactly there at the end.
     */
    constructor(node: Int, offset: Vector2, exact: Boolean) : super(node, offset) {
        useWorldXZ = exact
    }

    override fun finish() {
        val next = legs.removeFirstOrNull()
        if (next != null && isRunning) {
            destIndex = next
            start()
            return
        }
        super.finish()
    }

    override fun cancel() {
        if (isRunning && !isSkippable && hasDestination()) {
            legs.clear()
            animal.setWorldPositionXZ(getDestinationPos())
            animal.setNodeId(destIndex)
        }
        super.cancel()
    }
}
