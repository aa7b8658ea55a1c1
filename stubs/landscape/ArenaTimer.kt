// Stand-in for the landscape host's arena timer: the ticker, gated by the arena's pause flag.
package landscape

import rs.core.event.Signal
import rs.lib.mp.pixi.Ticker

/** [onTick] repeats the landscape ticker's steps (dt in seconds) while not paused or disposed. */
class ArenaTimer internal constructor(private val ticker: Ticker) {
    val onTick = Signal<Float>()
    private var paused = false

    var isDisposed = false
        private set

    private val tickListener: (Float) -> Unit = { dt ->
        if (!paused && !isDisposed) {
            onTick.dispatch(dt)
        }
    }

    init {
        ticker.onTick.add(tickListener)
    }

    fun setPaused(value: Boolean) {
        paused = value
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        ticker.onTick.remove(tickListener)
        onTick.removeAll()
    }
}
