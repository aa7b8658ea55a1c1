// Stand-in for the landscape host's frame ticker.
package rs.lib.mp.pixi

import rs.core.event.Signal

/**
 * Fired by the [Renderer] once per fixed step while the landscape plays, with the step length
 * in seconds (1/30). Scripts subscribe to [onTick] for their per-frame updates.
 */
class Ticker internal constructor() {
    val onTick = Signal<Float>()

    internal fun tick(dt: Float) {
        onTick.dispatch(dt)
    }
}
