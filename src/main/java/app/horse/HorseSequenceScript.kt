package app.horse

import scene.SceneActions
import script.Actor

/**
 * The horse's scripts played one after another ([playScript]); the sequence ends with the last
 * one. Once it has run a while ([canRestart]) another sequence may replace it.
 */
class HorseSequenceScript : SceneActions("horse_sequence") {
    fun playScript(step: Actor) {
        add(step)
    }

    fun canRestart(): Boolean = elapsedTime >= MIN_SECONDS

    private companion object {
        const val MIN_SECONDS = 10f
    }
}
