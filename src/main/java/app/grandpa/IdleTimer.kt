package app.grandpa

/**
 * The time a villager rests between two activities. It is started with a length and runs down as
 * [tick] is given later clock readings (any clock in seconds: a reading below the last one starts
 * a new clock).
 */
class IdleTimer {
    private var remaining = 0f
    private var lastTime = Float.NaN

    fun start(seconds: Float) {
        remaining = seconds
        lastTime = Float.NaN
    }

    fun stop() {
        remaining = 0f
    }

    fun isRunning(): Boolean = remaining > 0f

    /**
     * Runs the timer down by the time passed since the last reading.
     */
    fun tick(time: Float) {
        val last = lastTime
        lastTime = time
        if (last.isNaN() || time < last) return
        remaining -= time - last
    }
}
