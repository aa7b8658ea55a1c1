package app.grandpa

import animation.HeadAnimations
import arena.ActorAnimal
import random.Randoms
import spine.AnimationRequest

/**
 * A short grandpa scene picked among others by weight ([getWeight]). While it runs, grandpa's
 * head plays its idle clips (blinks, looks) on track 2, each after its own interval
 * ([getHeadAnimationInterval]).
 */
open class GrandpaAction(id: String) : GrandpaScene(id) {
    private val headTimers = HashMap<String, Float>()

    override fun update2(dt: Float) {
        super.update2(dt)
        if (isRunning) {
            playHeadAnimations(dt)
        }
    }

    /**
     * Seconds to wait before playing head clip [headAnim] (again).
     */
    open fun getHeadAnimationInterval(headAnim: String): Float = Randoms.range(3f, 8f)

    private fun playHeadAnimations(dt: Float) {
        val actor = performer as? ActorAnimal ?: return
        if (!actor.isVisible || !actor.spine.isLoaded) return
        for (name in HeadAnimations.getNames()) {
            val left = (headTimers[name] ?: getHeadAnimationInterval(name)) - dt
            if (left > 0f) {
                headTimers[name] = left
                continue
            }
            val current = actor.spine.state.getCurrent(HEAD_TRACK)
            if (current == null || current.isComplete) {
                host().tracks.setAnimation(HEAD_TRACK, AnimationRequest(name, false))
                headTimers[name] = getHeadAnimationInterval(name)
            } else {
                headTimers[name] = 0f
            }
        }
    }

    companion object {
        private const val HEAD_TRACK = 2
    }
}
