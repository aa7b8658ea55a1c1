package swing

import kotlin.math.abs
import kotlin.math.atan

/**
 * Angles of things hanging in the wind.
 */
object SwingMath {
    /** Air pressure per squared wind speed: half the density of air, 1.225 kg/m3. */
    private const val HALF_AIR_DENSITY = 0.6125f

    /** The side area the wind presses on, in m2. */
    private const val AREA = 0.25f

    private const val GRAVITY = 9.81f

    /**
     * The angle (radians) at which a weight of [mass] kg hanging on a string comes to rest in a
     * wind of [speed] m/s: the wind force ½ρv²·A against the weight m·g. It has the sign of the
     * wind; for example 8 m/s on 3 kg gives about 0.32 (18°).
     */
    fun windAngle(speed: Float, mass: Float): Float {
        val force = HALF_AIR_DENSITY * speed * abs(speed) * AREA
        return atan(force / (mass * GRAVITY))
    }
}
