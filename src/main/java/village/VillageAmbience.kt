package village

import butterflies.FlightScript
import butterflies.FlyingInsect
import core.AppFlags
import random.Randoms
import storks.StorkFlightScript

/**
 * The small life of the village while it is shown: now and then, after the season and the time
 * of day, a butterfly, a moth or a firefly flies by, or a stork passes over. Nothing comes in
 * winter, in static mode, or in test and demo runs.
 */
class VillageAmbience(private val arena: VillageArena) {
    private var attached = false
    private var untilNextMs = 0f
    private val tick: (Float) -> Unit = { dt -> onTick(dt) }

    /** Starts bringing visitors, on the arena's timer. */
    fun attach() {
        if (attached) return
        attached = true
        untilNextMs = nextDelayMs()
        arena.getTimer().onTick.add(tick)
    }

    /** Stops bringing visitors. */
    fun detach() {
        if (!attached) return
        attached = false
        arena.getTimer().onTick.remove(tick)
    }

    private fun onTick(dt: Float) {
        untilNextMs -= dt * 1000f
        if (untilNextMs > 0f) return
        untilNextMs = nextDelayMs()
        if (AppFlags.getStaticMode().getValue() || AppFlags.isTest || AppFlags.isDemo) return
        val season = arena.helper.getSeason()
        if (season == "winter") return
        val day = arena.helper.isDay()
        if (day && season == "spring" && Randoms.range(0f, 1f) < STORK_SHARE) {
            val stork = arena.storkController.getStork()
            stork.load { stork.startScript(StorkFlightScript(arena.storkController)) }
            return
        }
        val kind = when {
            day -> FlyingInsect.Kind.BUTTERFLY
            season == "summer" -> FlyingInsect.Kind.FIREFLY
            else -> FlyingInsect.Kind.MOTH
        }
        val insect = arena.butterflyController.createInsect(kind)
        insect.prepare()
        // A passing insect is not kept: it is disposed once it has flown by.
        insect.load { insect.startScript(FlightScript()) { insect.dispose() } }
    }

    private fun nextDelayMs(): Float {
        return Randoms.range(MIN_DELAY_MS, MAX_DELAY_MS)
    }

    companion object {
        private const val MIN_DELAY_MS = 30000f
        private const val MAX_DELAY_MS = 90000f
        private const val STORK_SHARE = 0.25f
    }
}
