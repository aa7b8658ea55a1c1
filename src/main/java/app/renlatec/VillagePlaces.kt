package app.renlatec

import app.grandpa.NavPlaces
import level.SpineTimeline
import levels.VillageLevels
import levels.VillageLevels.LevelType
import village.VillageArena

// How the two-actor scenes find their places in the village: the walking levels, the lanes that
// group them and the nav graph points (anchors).

/**
 * The village's walking levels.
 */
val VillageArena.levels: Spots
    get() = Spots(root)

/**
 * The lanes the village's levels are grouped in.
 */
val VillageArena.lanes: Lanes
    get() = Lanes()

/**
 * The number of a level, counted from the front (below the road) to the back (the backyard).
 */
val VillageLevels.level: Int
    get() = Lanes.FRONT_TO_BACK.indexOf(levelType)

/**
 * The nav graph point [id].
 */
fun NavPlaces.get(id: Int): NavPlaces.Place = getPoint(id)

/**
 * The village's walking levels by type.
 */
class Spots(private val root: SpineTimeline) {
    fun find(type: LevelType): VillageLevels = root.get(type)
}

/**
 * The lanes of the village: runs of levels one behind the other that actors are placed along.
 * A place on a lane gives its level as a position along the lane: 1 is the lane's first (front)
 * level, 2 the one behind it, and so on; 0 is no level.
 */
class Lanes {
    /**
     * A lane covering the levels numbered from [Range.levelBounds] [1] (its first, front level)
     * to [Range.levelBounds] [0] (its last).
     */
    class Lane(val id: Int, val range: Range)

    class Range(val levelBounds: IntArray)

    fun getLane(id: Int): Lane {
        require(id == GROUND) { "no lane $id" }
        return Lane(id, Range(intArrayOf(FRONT_TO_BACK.size - 1, 0)))
    }

    /**
     * The level at position [levelIndex] on lane [laneId], or null for position 0 or one past
     * the lane's ends.
     */
    fun levelAt(laneId: Int, levelIndex: Int): LevelType? {
        val bounds = getLane(laneId).range.levelBounds
        val level = bounds[1] + levelIndex - 1
        if (levelIndex <= 0 || level > bounds[0]) return null
        return FRONT_TO_BACK[level]
    }

    companion object {
        /** The one lane: all of the village's ground. */
        const val GROUND = 0

        val FRONT_TO_BACK = listOf(
            LevelType.BELOW_ROAD, LevelType.ROAD, LevelType.ABOVE_ROAD,
            LevelType.TREE, LevelType.BENCH, LevelType.BACKYARD
        )
    }
}
