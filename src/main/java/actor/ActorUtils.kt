package actor

import kotlin.math.roundToInt

/**
 * Heading codes of a moving actor. A code is the ground angle of the move in degrees, snapped to
 * a multiple of 45: 0 is +x (right), 90 is +z (away from the viewer), 180 is -x (left) and 270
 * is -z (towards the viewer).
 */
object ActorUtils {
    /**
     * The code of a ground angle in degrees, e.g. 100 gives 90 and -30 gives 330.
     */
    fun toDirectionCode(degrees: Float): Int {
        val snapped = (degrees / 45f).roundToInt() * 45
        return ((snapped % 360) + 360) % 360
    }

    /**
     * True for the codes that run along the world line (plain left or right), where a move is
     * made along x and z follows the line.
     */
    fun isHorizontalDirection(code: Int): Boolean {
        return code == 0 || code == 180
    }

    /**
     * True for the straight away/towards codes, where the sign of the x move cannot tell the
     * facing, so the actor keeps the one it has.
     */
    fun isDepthDirection(code: Int): Boolean {
        return code == 90 || code == 270
    }

    /**
     * The walk clip suffix of a code: "0" along the line, "45"/"90" going away, "from_45" and
     * "from_90" coming towards the viewer.
     */
    fun toDirectionName(code: Int): String {
        return when (code) {
            0, 180 -> "0"
            45, 135 -> "45"
            90 -> "90"
            225, 315 -> "from_45"
            270 -> "from_90"
            else -> throw IllegalArgumentException("Unknown direction code $code")
        }
    }
}
