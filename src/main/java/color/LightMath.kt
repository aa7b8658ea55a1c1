package color

import kotlin.math.sin

/**
 * Light levels for lamps and candles.
 */
object LightMath {
    /**
     * A candle-like flicker factor at [time] seconds: between 1 - [amount] and 1, wavering at
     * about [frequency] radians per second. Three out-of-step sines keep it from looking periodic.
     */
    fun flicker(time: Float, frequency: Float, amount: Float): Float {
        val t = time * frequency
        val wave = 0.5f + 0.25f * sin(t) + 0.15f * sin(t * 2.3f + 1.7f) + 0.1f * sin(t * 4.1f + 0.3f)
        return 1f - amount * wave
    }

    /** How dark it is for a light [intensity] in 0..1: 0 in full light, 1 in full dark. */
    fun darkness(intensity: Float): Float = 1f - intensity.coerceIn(0f, 1f)
}
