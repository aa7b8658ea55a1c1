package levels

import arena.LevelRoute
import arena.LevelSpan
import base.DirectionUtils
import common.Range

/**
 * One walking level of the village: a band of ground at depth [depthZ] that animals walk along
 * between [xRange]'s ends. The [spans] are the places where a path leads to the next level up or
 * down. The registry of all levels is [level.SpineTimeline].
 */
class VillageLevels(
    val levelType: LevelRoute.LevelId,
    private val depth: Float,
    private val range: Range,
    private val floorY: Float = 0f,
    private val spanList: List<LevelSpan> = emptyList()
) {
    /**
     * The village levels, front to back. The animals' paths join ABOVE_ROAD, TREE, BENCH and
     * BACKYARD in that order; the ROAD and the strip BELOW_ROAD are only reached from off screen.
     */
    enum class LevelType : LevelRoute.LevelId {
        NONE, BACKYARD, BENCH, ABOVE_ROAD, BELOW_ROAD, ROAD, TREE;

        override val label: String
            get() = name.lowercase()

        fun get(): LevelType = this
    }

    val levelId: LevelRoute.LevelId
        get() = levelType

    /**
     * The gait an animal takes to step onto this level: a raised floor is jumped onto.
     */
    val motion: String
        get() = if (floorY > 0f) "jump" else "walk"

    fun depthZ(): Float = depth

    fun xRange(): Range = Range(range.start, range.end)

    /**
     * Height of the ground above the common floor (the tree spot is raised).
     */
    fun getFloorY(): Float = floorY

    /**
     * The end of the level an animal walking in [direction] reaches.
     */
    fun edgeX(direction: Int): Float = if (direction == 1) range.start else range.end

    /**
     * Where an animal walking in [direction] comes onto the level: [ENTRY_DEPTH] in from the end
     * behind it (the middle of a level narrower than that).
     */
    fun entryX(direction: Int): Float {
        val inset = minOf(ENTRY_DEPTH, (range.end - range.start) / 2f)
        return edgeX(DirectionUtils.opposite(direction)) + DirectionUtils.sign(direction) * inset
    }

    fun spans(): List<LevelSpan> = spanList

    /**
     * Whether [other] reaches into the level's x range.
     */
    fun overlaps(other: Range): Boolean = range.overlaps(other)

    /**
     * The level as the line an animal is put on ([animal.script.Animal.setLayer]).
     */
    fun layer(): VillageLevels = this

    override fun toString(): String = "VillageLevels(${levelType.label}, z=$depth, x=${range.start}..${range.end})"

    companion object {
        private const val ENTRY_DEPTH = 400f
    }

    @JvmName("getLevelIdFn")
    fun getLevelId(): LevelRoute.LevelId = levelId
}
