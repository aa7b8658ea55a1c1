/*
 * Plays sound name once at volume and then ends the step. With no positive delay it plays on
 * start; otherwise update2 adds up frame time until the delay has passed.
 */
package app.village.move

import script.Actor
import sound.SoundLibrary

/**
 * Plays a sound of the actor's landscape after a delay, then ends.
 */
class PlaySound(private val name: String) : Actor() {
    private var delayMs = 0L
    private var volume = 1f
    private var waited = 0f

    fun setDelay(ms: Long) {
        delayMs = ms
    }

    fun setVolume(value: Float) {
        volume = value
    }

    override fun start() {
        if (delayMs <= 0L) play()
    }

    override fun update2(dt: Float) {
        waited += dt
        // waited counts seconds and delayMs milliseconds, so waited is scaled by 1000; a 250 ms
        // delay plays once waited reaches 0.25.
        if (waited * 1000f >= delayMs) play()
    }

    private fun play() {
        val actor = checkNotNull(performer)
        SoundLibrary(actor.landscape.renderer.ticker).play(name, volume)
        finish()
    }
}
