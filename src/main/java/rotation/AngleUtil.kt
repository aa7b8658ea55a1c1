package rotation

/**
 * Facing angles in degrees: 0 faces +X (right), 180 faces -X (left), 90 and 270 face across the
 * ground. Animation names give the angle relative to the facing: "0", "45", "90", and "from_45",
 * "from_90" for the other side, so 135 is "45" facing left (as SpineLandscapeActor reads it back).
 */
object AngleUtil {
    /** The angle name for [angle], snapped to the nearest 45 degrees. */
    fun getAngleName(angle: Int): String = getStand(angle).first

    /**
     * The standing pose for [angle]: its name relative to the facing, and the facing direction
     * code (1 = left for angles between 90 and 270, otherwise 2 = right). 225 gives ("from_45", 1).
     */
    fun getStand(angle: Int): Pair<String, Int> {
        val snapped = Math.floorMod(Math.round(angle / 45f) * 45, 360)
        val direction = if (snapped in 91..269) 1 else 2
        val relative = if (direction == 2) snapped else Math.floorMod(180 - snapped, 360)
        val name = when (relative) {
            0 -> "0"
            45 -> "45"
            90 -> "90"
            270 -> "from_90"
            else -> "from_45"
        }
        return Pair(name, direction)
    }

    fun toRadians(angle: Int): Float = Math.toRadians(angle.toDouble()).toFloat()
}
