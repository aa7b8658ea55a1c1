// Stand-in for the landscape host's platform: the simulated clock and the main-thread queue.
package core

/**
 * The simulated clock. It starts at 0 and only moves when the frame loop steps
 * (`Renderer.advance`) or when the host moves it ([advanceTimeMs]), so runs are
 * deterministic.
 */
object Platform {
    private var timeMs = 0.0
    private val mainThread = MainThread()

    /** Milliseconds of simulated time since the start. */
    fun currentTimeMs(): Long {
        // The small bias keeps a sum of 1000/30 ms steps from landing just under a whole value.
        return (timeMs + 1e-6).toLong()
    }

    fun getMainThread(): MainThread {
        return mainThread
    }

    /** Host side: moves the clock forward and runs the delayed work that has fallen due. */
    fun advanceTimeMs(ms: Double) {
        require(ms >= 0.0) { "time cannot go back, ms=$ms" }
        timeMs += ms
        mainThread.runDue(currentTimeMs())
    }
}

/** The main thread's delayed work, run by the simulated clock. */
class MainThread internal constructor() {
    private class Delayed(val dueMs: Long, val work: () -> Unit)

    private val delayed = ArrayList<Delayed>()

    fun postDelayed(work: () -> Unit, delayMs: Long) {
        delayed.add(Delayed(Platform.currentTimeMs() + delayMs, work))
    }

    internal fun runDue(nowMs: Long) {
        while (true) {
            val next = delayed.filter { it.dueMs <= nowMs }.minByOrNull { it.dueMs } ?: return
            delayed.remove(next)
            next.work()
        }
    }
}
