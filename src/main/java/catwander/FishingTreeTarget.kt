package catwander

import app.grandpa.GrandpaScene
import app.grandpa.NavPlaces
import arena.ActorAnimal
import geom.Vector2
import scene.SceneActions

/**
 * The spot by the apple tree (nav node [GrandpaScene.TREE]) where the cat sits after its fishing
 * trip: beside the trunk, on the side the cat comes from.
 */
class FishingTreeTarget(private val script: SceneActions) {
    /**
     * The spot by the tree on [actor]'s side of it.
     */
    fun near(actor: ActorAnimal): Vector2 {
        val tree = NavPlaces(actor.getArena()).getPoint(GrandpaScene.TREE).toVec()
        val side = if (actor.worldX < tree.x) -1f else 1f
        return Vector2(tree.x + side * GAP, tree.y)
    }

    companion object {
        private const val GAP = 60f
    }
}
