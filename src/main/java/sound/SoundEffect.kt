package sound

import rs.core.log
import rs.lib.mp.pixi.Ticker

/**
 * One sound of a landscape, played through the host's sound output (what is played is only
 * logged). A sound can fade its volume to a target over a time, driven by
 * the landscape's frame [ticker].
 */
class SoundEffect(val path: String, private val ticker: Ticker) {
    var volume = 1f
        private set

    var isPlaying = false
        private set

    private var fadeFrom = 1f
    private var fadeTo = 1f
    private var fadeTime = 0f
    private var fadeDuration = 0f
    private val fadeTick: (Float) -> Unit = { dt -> advanceFade(dt) }

    fun play() {
        isPlaying = true
        log("sound $path play, volume $volume")
    }

    fun stop() {
        if (!isPlaying) return
        isPlaying = false
        ticker.onTick.remove(fadeTick)
        log("sound $path stop")
    }

    fun setVolume(value: Float) {
        volume = value.coerceIn(0f, 1f)
    }

    /**
     * Plays the sound, if it is not playing, and moves its volume from [from] to [to] over
     * [duration] seconds.
     */
    fun fade(from: Float, to: Float, duration: Float) {
        fadeFrom = from
        fadeTo = to
        fadeTime = 0f
        fadeDuration = duration
        setVolume(from)
        if (!isPlaying) play()
        ticker.onTick.remove(fadeTick)
        if (duration <= 0f) {
            setVolume(to)
            return
        }
        ticker.onTick.add(fadeTick)
    }

    private fun advanceFade(dt: Float) {
        fadeTime += dt
        val t = (fadeTime / fadeDuration).coerceAtMost(1f)
        setVolume(fadeFrom + (fadeTo - fadeFrom) * t)
        if (t >= 1f) {
            ticker.onTick.remove(fadeTick)
        }
    }
}
