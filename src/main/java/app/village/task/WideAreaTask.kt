package app.village.task

import app.grandpa.Grandpa
import app.grandpa.WalkArea
import base.DirectionUtils
import geom.Vector2
import levels.VillageLevels
import random.Randoms

/**
 * A long walk to any walking line of the village, far to either side of grandpa; a point past
 * the village's ends is out of reach.
 */
class WideAreaTask(grandpa: Grandpa, area: WalkArea) : VillageTask(grandpa, area) {
    override fun pickTarget(): Vector2 {
        val level = Randoms.pick(LEVELS)
        val dx = DirectionUtils.sign(DirectionUtils.random()) * Randoms.range(MIN_DISTANCE, MAX_DISTANCE)
        return Vector2(grandpa.worldX + dx, lineZ(level))
    }

    private companion object {
        val LEVELS = arrayOf(
            VillageLevels.LevelType.BELOW_ROAD,
            VillageLevels.LevelType.ROAD,
            VillageLevels.LevelType.TREE,
            VillageLevels.LevelType.ABOVE_ROAD,
            VillageLevels.LevelType.BENCH,
            VillageLevels.LevelType.BACKYARD
        )

        const val MIN_DISTANCE = 400f
        const val MAX_DISTANCE = 1200f
    }
}
