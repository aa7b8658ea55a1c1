package behavior

import landscape.spine.SpineLandscapeActor
import random.RandomSource
import scene.SceneActions

/**
 * A short idle: the actor plays its idle clip for [MIN_MS] to [MAX_MS] milliseconds, then the
 * script ends, so whoever waits on it can look again.
 */
class Idle : SceneActions("idle") {
    override fun runActivity() {
        val actor = actor as SpineLandscapeActor
        if (actor.spine.state.getCurrent(0)?.animationName != IDLE) {
            actor.setAnimation(0, IDLE, true)
        }
        waitFor(RandomSource.nextLongInRange(MIN_MS, MAX_MS))
    }

    companion object {
        const val IDLE = "idle/default"
        private const val MIN_MS = 1000L
        private const val MAX_MS = 3000L
    }
}
