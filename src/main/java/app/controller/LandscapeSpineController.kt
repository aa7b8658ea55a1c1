package app.controller

import app.core.SpineController
import app.grandpa.NavPlaces
import app.grandpa.ScriptBase
import landscape.spine.SpineLandscapeActor
import script.Actor
import kotlin.math.abs

/**
 * A controller of a landscape prop tied to a nav node ([setPlaceId]): when [setAttached], it
 * drives the prop standing at that node, found among the arena's actors (the nearest one within
 * [PLACE_RADIUS], not the scene's own actor). [setScale] and [setLayer] say how the prop is
 * shown relative to the scene's actor.
 */
abstract class LandscapeSpineController : SpineController() {
    private var placeId = -1
    private var attached = false
    private var scale = 1f
    private var layer = 0

    /**
     * The scene that owns this controller.
     */
    abstract fun getActor(): Actor

    fun setPlaceId(id: Int) {
        placeId = id
    }

    override fun getPlaceId(): Int = placeId

    fun setAttached(value: Boolean) {
        attached = value
    }

    /**
     * The scale of the prop relative to the scene's actor; negative when it is mirrored.
     */
    fun setScale(value: Float) {
        scale = value
    }

    /**
     * The drawing layer of the prop relative to the scene's actor (1 in front of it).
     */
    fun setLayer(value: Int) {
        layer = value
    }

    override fun getTarget(): SpineLandscapeActor? {
        if (!attached || placeId < 0) return null
        val scene = getActor() as? ScriptBase ?: return null
        val arena = scene.arena()
        val place = NavPlaces(arena).getPoint(placeId).toVec()
        return arena.getContainer().children
            .filterIsInstance<SpineLandscapeActor>()
            .filter { it !== scene.performer }
            .map { it to abs(it.worldX - place.x) + abs(it.worldZ - place.y) }
            .filter { it.second <= PLACE_RADIUS }
            .minByOrNull { it.second }
            ?.first
    }

    companion object {
        /** How far (x plus z distance) a prop may stand from its node. */
        const val PLACE_RADIUS = 50f
    }
}
