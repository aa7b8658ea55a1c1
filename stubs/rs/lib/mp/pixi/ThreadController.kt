// Stand-in for the landscape host's thread controller: the queue of work posted to the renderer.
package rs.lib.mp.pixi

/**
 * Work posted from outside a drain runs at the start of the next frame step. Work posted while the
 * queue is being drained (that is, from posted work itself or from what it calls) runs at once,
 * inline, so nothing is lost and nothing waits an extra frame.
 */
class ThreadController internal constructor() {
    private var queue = ArrayList<() -> Unit>()

    var isDraining = false
        private set

    fun post(work: () -> Unit) {
        if (isDraining) {
            work()
        } else {
            queue.add(work)
        }
    }

    /** Host side: queues work for the next frame step even while draining. */
    fun postNextStep(work: () -> Unit) {
        queue.add(work)
    }

    /** Everything runs on the one simulated thread, so there is nothing to check. */
    fun checkThread() {
    }

    internal fun drain() {
        val batch = queue
        queue = ArrayList()
        isDraining = true
        try {
            for (work in batch) {
                work()
            }
        } finally {
            isDraining = false
        }
    }
}
