package movement

import animal.script.Animal
import script.Actor

/**
 * Plays sound [path] through the animal's sounds, after an optional delay; the step ends when
 * the sound has been started.
 */
class SoundScript(private val path: String) : Actor() {
    private var volume = 1f
    private var delayMs = 0L
    private var waited = 0f

    fun setVolume(value: Float) {
        volume = value
    }

    fun setDelay(ms: Long) {
        delayMs = ms
    }

    override fun start() {
        if (delayMs <= 0L) play()
    }

    override fun update2(dt: Float) {
        waited += dt
        if (waited * 1000f >= delayMs) play()
    }

    private fun play() {
        (performer as Animal).soundController().play(path, volume)
        finish()
    }
}
