// Stand-in for the landscape host's renderer: the fixed-step frame loop.
package rs.lib.mp.pixi

import core.Platform
import rs.core.event.Signal
import rs.lib.mp.spine.SpineEvent
import rs.lib.mp.spine.SpineObject

/**
 * The frame loop. Nothing is drawn; [advance] runs fixed steps of [STEP_SECONDS]. Each step moves
 * the simulated clock, runs the work posted to [threadController], and then, unless the landscape
 * is paused, fires [ticker] and updates every playing, undisposed [SpineObject] created with this
 * renderer.
 */
class Renderer {
    val ticker = Ticker()
    val threadController = ThreadController()

    /** Set by the landscape: true while it is not playing. Posted work still runs when paused. */
    var isPaused = false

    /** Host side: every Spine listener event delivered by the objects of this renderer. */
    val onSpineEvent = Signal<SpineEvent>()

    private val spines = ArrayList<SpineObject>()

    @JvmName("getThreadControllerFn")
    fun getThreadController(): ThreadController {
        return threadController
    }

    internal fun registerSpine(spine: SpineObject) {
        spines.add(spine)
    }

    internal fun unregisterSpine(spine: SpineObject) {
        spines.remove(spine)
    }

    /** Host side: runs as many steps as fit in [seconds] (rounded to the nearest step). */
    fun advance(seconds: Float) {
        advanceSteps(Math.round(seconds / STEP_SECONDS))
    }

    fun advanceSteps(count: Int) {
        repeat(count) { step() }
    }

    /**
     * Host side: steps until [condition] is true or [maxSeconds] have passed. Returns whether the
     * condition was met.
     */
    fun runUntil(maxSeconds: Float, condition: () -> Boolean): Boolean {
        val maxSteps = Math.round(maxSeconds / STEP_SECONDS)
        for (i in 0 until maxSteps) {
            if (condition()) return true
            step()
        }
        return condition()
    }

    fun step() {
        Platform.advanceTimeMs(1000.0 / STEPS_PER_SECOND)
        threadController.drain()
        if (isPaused) return
        ticker.tick(STEP_SECONDS)
        for (spine in spines.toList()) {
            if (spine.isPlaying && !spine.isDisposed) {
                spine.update(STEP_SECONDS)
            }
        }
    }

    companion object {
        const val STEPS_PER_SECOND = 30
        const val STEP_SECONDS = 1f / STEPS_PER_SECOND
    }
}
