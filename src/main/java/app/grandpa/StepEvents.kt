package app.grandpa

import landscape.spine.SpineLandscapeActor
import kotlin.math.floor

/**
 * The footsteps of an actor's walk: each half cycle of a walk clip on track 0 is one step, and
 * the listeners get the foot (1 or 2) that steps. The walk is watched on the frame ticker while
 * there are listeners.
 */
class StepEvents(private val actor: SpineLandscapeActor) {
    private val listeners = ArrayList<(Int) -> Unit>()
    private var lastHalf = -1
    private var lastEntry: Any? = null
    private val onTick: (Float) -> Unit = { _ -> check() }

    fun addListener(listener: (Int) -> Unit) {
        if (listeners.isEmpty()) {
            actor.landscape.renderer.ticker.onTick.add(onTick)
        }
        listeners.add(listener)
    }

    fun removeListener(listener: (Int) -> Unit) {
        listeners.remove(listener)
        if (listeners.isEmpty()) {
            actor.landscape.renderer.ticker.onTick.remove(onTick)
        }
    }

    private fun check() {
        val entry = actor.trackEntries[0]
        val name = entry?.animationName
        if (entry == null || name == null || !name.contains("walk") || !actor.isVisible) {
            lastEntry = null
            return
        }
        val duration = entry.trackDuration
        if (duration <= 0f) return
        val half = floor(entry.trackTime * 2f / duration).toInt()
        if (entry !== lastEntry) {
            lastEntry = entry
            lastHalf = half
            return
        }
        if (half != lastHalf) {
            lastHalf = half
            val foot = half % 2 + 1
            for (listener in ArrayList(listeners)) {
                listener(foot)
            }
        }
    }
}
