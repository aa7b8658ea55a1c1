// Stand-in for the landscape host's model: wind, weather and the clock, set by the start/tests.
package yo.lib.mp.gl.landscape.core

import core.Platform
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import java.time.Instant
import java.time.ZoneOffset

/**
 * The host side of a landscape: the wind, the weather and the model clock. The setters are what
 * the start and the tests use to change the host state; each one dispatches the matching signal.
 */
class LandscapeHost internal constructor(private val landscape: Landscape) {
    private val wind = Wind()
    private val model = HostModel(wind)

    fun getWind(): Wind {
        return wind
    }

    fun getModel(): HostModel {
        return model
    }

    /** The landscape this host shows. */
    fun getLandscape(): Landscape {
        return landscape
    }

    /** Host side: the signed wind speed (m/s); dispatches [Wind.onChange]. */
    fun setWindSpeed(speed: Float) {
        if (wind.speed() == speed) return
        wind.value = speed
        wind.onChange.dispatch(DeltaEvent(null))
    }

    /** Host side: rain or no precipitation; dispatches the weather's onChange. */
    fun setRain(isRain: Boolean) {
        val precipitation = model.getWeather().current.precipitation
        if (precipitation.isRain() == isRain) return
        precipitation.rain = isRain
        model.getWeather().onChange.dispatch(DeltaEvent(null))
    }

    /**
     * Host side: moves the model clock to [hour] (0-24, UTC) of its current day and sets the sun
     * elevation for that hour: 0° at 6 and 18, 60° at noon, -60° at midnight.
     */
    fun setHour(hour: Float) {
        require(hour in 0f..24f) { "hour must be in 0..24, hour=$hour" }
        val now = Instant.ofEpochMilli(model.clock.getTime()).atZone(ZoneOffset.UTC)
        val midnight = now.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        model.clock.setTime(midnight + (hour * 3_600_000L).toLong())
        val elevation = 60.0 * Math.sin(Math.PI * (hour - 6.0) / 12.0)
        landscape.context.setSunElevation(elevation)
    }
}

class Wind internal constructor() {
    val onChange = Signal<DeltaEvent>()
    internal var value = 0f

    /** The signed wind speed (m/s); negative blows to the left. */
    fun speed(): Float {
        return value
    }
}

class HostModel internal constructor(wind: Wind) {
    val clock = ModelClock()
    private val weather = Weather(wind)

    fun getWeather(): Weather {
        return weather
    }
}

/**
 * The model's wall clock: a settable start time plus the simulated time
 * ([Platform.currentTimeMs]), so it moves with the frame loop. It starts on 2024-06-02 12:00 UTC.
 */
class ModelClock internal constructor() {
    private var offsetMs = DEFAULT_START_MS

    fun getTime(): Long {
        return offsetMs + Platform.currentTimeMs()
    }

    internal fun setTime(epochMs: Long) {
        offsetMs = epochMs - Platform.currentTimeMs()
    }

    companion object {
        const val DEFAULT_START_MS = 1717329600000L
    }
}

class Weather internal constructor(wind: Wind) {
    val onChange = Signal<DeltaEvent>()
    val current = WeatherState(wind)
}

class WeatherState internal constructor(private val wind: Wind) {
    val precipitation = Precipitation()

    fun getWindSpeed(): Float {
        return wind.speed()
    }
}

class Precipitation internal constructor() {
    internal var rain = false

    fun isRain(): Boolean {
        return rain
    }
}
