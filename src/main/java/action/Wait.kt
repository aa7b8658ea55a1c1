/*
 * Counts frame time passed to update2, in seconds, and finishes the step once ms milliseconds have
 * passed.
 */
package action

import script.Actor

/**
 * Waits [ms] milliseconds.
 */
open class Wait(private val ms: Int) : Actor() {
    private var waited = 0f

    override fun start() {
        // A zero or negative wait ends at start, without waiting for a frame.
        if (ms <= 0) finish()
    }

    override fun update2(dt: Float) {
        waited += dt
        // With ms 500 and frames of 0.25, the step finishes on the second frame.
        if (waited * 1000f >= ms) finish()
    }
}
