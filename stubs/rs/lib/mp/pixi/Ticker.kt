// Stand-in for the landscape host's frame ticker.
package rs.lib.mp.pixi

import rs.core.event.Signal

/**
 * Fired by the [Renderer] once per fixed step while the landscape plays, with the step length
 * in seconds (1/30). Scripts subscribe to [onTick] for their per-frame updates.
 */
class Ticker internal constructor() {
    val onTick = Signal<Float>()

    /** Simulated milliseconds this ticker has ticked (paused time is not counted). */
    var timeMs: Double = 0.0
        private set

    internal fun tick(dt: Float) {
        timeMs += dt * 1000.0
        onTick.dispatch(dt)
    }
}
