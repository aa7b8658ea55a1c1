package app.village.task

import app.grandpa.Grandpa
import app.grandpa.NavPlaces
import app.grandpa.WalkArea
import geom.Vector2
import random.Randoms

/**
 * A walk down to one of the front road's nodes.
 */
class RoadTask(grandpa: Grandpa, area: WalkArea) : VillageTask(grandpa, area) {
    override fun pickTarget(): Vector2 {
        val arena = grandpa.getArena()
        return NavPlaces(arena).getPoint(Randoms.pick(arena.frontPathNodes)).toVec()
    }
}
