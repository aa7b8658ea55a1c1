// Stand-in for the landscape host's landscape context: season, light, sun and the change signal.
package yo.lib.mp.gl.landscape.context

import rs.core.event.DeltaEvent
import rs.core.event.Signal
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * What a landscape is shown under: the season, the light state and the sun. Every change made
 * through the host setters dispatches [onChange] with a [DeltaEvent] whose delta is a
 * [LandscapeContextDelta].
 */
class LandscapeContext internal constructor(private val landscape: Landscape) {
    val onChange = Signal<DeltaEvent>()
    val lightState = LightState()
    val astro = Astro()
    val info = SeasonHolder()
    val model = SeasonHolder()

    private var season = Season("summer")
    private var portrait = false

    inner class SeasonHolder internal constructor() {
        val season: Season
            get() = this@LandscapeContext.season
    }

    fun getSeason(): Season {
        return season
    }

    /** The signed wind speed of the host weather (m/s; negative blows to the left). */
    fun getWindSpeed(): Float {
        return landscape.getHost().getWind().speed()
    }

    fun isPortrait(): Boolean {
        return portrait
    }

    /** Host side: one of "winter", "spring", "summer", "autumn". */
    fun setSeason(id: String) {
        require(id in SEASONS) { "unknown season \"$id\", expected one of $SEASONS" }
        if (season.getId() == id) return
        season = Season(id)
        onChange.dispatch(DeltaEvent(LandscapeContextDelta(season = true)))
    }

    /** Host side: sun elevation in degrees above the horizon. */
    fun setSunElevation(degrees: Double) {
        if (astro.sun.position.elevation == degrees) return
        astro.sun.position.elevation = degrees
        onChange.dispatch(DeltaEvent(LandscapeContextDelta(light = true)))
    }

    /** Host side: the artificial light (lamps) on or off, and its colour (0xRRGGBB). */
    fun setLight(isOn: Boolean, color: Int = lightState.color) {
        if (lightState.isOn == isOn && lightState.color == color) return
        lightState.isOn = isOn
        lightState.color = color
        onChange.dispatch(DeltaEvent(LandscapeContextDelta(light = true)))
    }

    companion object {
        val SEASONS = listOf("winter", "spring", "summer", "autumn")
    }
}

class Season(private val id: String) {
    fun getId(): String {
        return id
    }

    override fun toString(): String {
        return id
    }
}

class LightState internal constructor() {
    var color: Int = 0xFFFFFF
        internal set
    var isOn: Boolean = false
        internal set
}

class Astro internal constructor() {
    val sun = Sun()
}

class Sun internal constructor() {
    val position = SunPosition()
}

class SunPosition internal constructor() {
    /** Degrees above the horizon. */
    var elevation: Double = 45.0
        internal set
}
