// Stand-in for the landscape host's context colouring: a plain day/night/lamp tint.
package yo.lib.mp.gl.landscape.context

/**
 * Writes into [ct] (8 floats: RGBA multipliers, RGBA offsets) the tint of an object at
 * [distance] under the context's light: daylight from the sun elevation (full above 10°, 0.25 at
 * -12° and below), fading a little with distance, and for the "light" layer the lamp colour while
 * the lamps are on. Nothing is drawn; the values are kept for inspection.
 */
fun LandscapeContext.applyColorTransform(ct: FloatArray, distance: Float, name: String = "ground") {
    val elevation = astro.sun.position.elevation.toFloat()
    val day = ((elevation + 12f) / 22f).coerceIn(0f, 1f)
    val haze = (1f - distance / 20000f).coerceIn(0.8f, 1f)
    var r = (0.25f + 0.75f * day) * haze
    var g = r
    var b = r
    if (name == "light" && lightState.isOn) {
        val c = lightState.color
        r = maxOf(r, ((c shr 16) and 0xFF) / 255f)
        g = maxOf(g, ((c shr 8) and 0xFF) / 255f)
        b = maxOf(b, (c and 0xFF) / 255f)
    }
    ct[0] = r
    ct[1] = g
    ct[2] = b
    ct[3] = 1f
    ct[4] = 0f
    ct[5] = 0f
    ct[6] = 0f
    ct[7] = 0f
}
