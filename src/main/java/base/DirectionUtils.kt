package base

import random.RandomSource

/**
 * Direction codes shared by every actor and script: 1 = facing -X (left), 2 = facing +X (right),
 * 3 = up a level, 4 = down a level. Any other code (0 for none) is not a direction.
 */
object DirectionUtils {
    private const val LEFT = 1
    private const val RIGHT = 2
    private const val UP = 3
    private const val DOWN = 4

    /** Left and right swap, up and down swap; other codes are returned as they are. */
    fun opposite(direction: Int): Int = when (direction) {
        LEFT -> RIGHT
        RIGHT -> LEFT
        UP -> DOWN
        DOWN -> UP
        else -> direction
    }

    /** The same as [opposite]. */
    fun flip(direction: Int): Int = opposite(direction)

    /** The X sign of a facing: -1 for 1 (left), +1 for any other code. */
    fun sign(direction: Int): Float = toSign(direction)

    /** The sign of a number: -1, 0 or +1. */
    fun sign(value: Float): Float = Math.signum(value)

    /**
     * The X sign of a facing or flip state: -1 for 1, +1 otherwise, so an unflipped state (0)
     * keeps a positive scale.
     */
    fun toSign(direction: Int): Float = if (direction == LEFT) -1f else 1f

    /** Left or right, with even odds. */
    fun random(): Int = if (RandomSource.Default.nextBoolean()) LEFT else RIGHT

    /** The facing of a move along X: left for a negative [x], right otherwise. */
    fun directionFromX(x: Float): Int = if (x < 0f) LEFT else RIGHT

    /** The horizontal facing for any code: 1 stays left, everything else becomes right (2). */
    fun convert(direction: Int): Int = if (direction == LEFT) LEFT else RIGHT

    /** Whether [direction] is one of the four codes. */
    fun isValid(direction: Int): Boolean = direction in LEFT..DOWN

    /** Whether [direction] moves to another level (3 up, 4 down). */
    fun isLevelChange(direction: Int): Boolean = direction == UP || direction == DOWN

    /** "left", "right", "up", "down", or "none(code)" for any other code. */
    fun label(direction: Int): String = when (direction) {
        LEFT -> "left"
        RIGHT -> "right"
        UP -> "up"
        DOWN -> "down"
        else -> "none($direction)"
    }
}
