package app.village.task

import app.grandpa.Grandpa
import app.grandpa.WalkArea
import base.DirectionUtils
import geom.Vector2
import levels.VillageLevels
import random.Randoms

/**
 * A short walk to either side of grandpa on the middle strip between the road and the house:
 * along the line he is on if it is one of the strip's (the tree's, the one above the road), else
 * on the line above the road.
 */
class MidAreaTask(grandpa: Grandpa, area: WalkArea) : VillageTask(grandpa, area) {
    override fun pickTarget(): Vector2 {
        val current = area.levelType()
        val level = if (current == VillageLevels.LevelType.TREE) current else VillageLevels.LevelType.ABOVE_ROAD
        val dx = DirectionUtils.sign(DirectionUtils.random()) * Randoms.range(MIN_DISTANCE, MAX_DISTANCE)
        return Vector2(grandpa.worldX + dx, lineZ(level))
    }

    private companion object {
        const val MIN_DISTANCE = 150f
        const val MAX_DISTANCE = 450f
    }
}
