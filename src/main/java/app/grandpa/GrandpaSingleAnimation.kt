/*
 * Plays one animation clip as a grandpa action and resets the spine state when done; the
 * "sleigh/idle" clip also switches the game context to random forward play and spaces out head
 * animations.
 */
package app.grandpa

import character.GameContext
import action.AnimAction
import random.Randoms
import animation.HeadAnimations

open class GrandpaSingleAnimation(private val animation: String, id: String = "grandpa_single_animation") : GrandpaAction(id) {
    private val idleAnims = arrayOf("sleigh/idle")
    override fun doFinish() {
        this.getSpineState().reset()
    }

    override fun doStart() {
        addAction(AnimAction(animation, false, true))
        if (animation == idleAnims[0]) {
            this.getGameContext().setPlayMode(GameContext.PlayMode.RANDOM_FORWARD)
        }
        finishSetup()
    }

    override fun getHeadAnimationInterval(headAnim: String): Float {
        if (animation == idleAnims[0]) {
            // For that idle, the second listed head animation and "head" wait a random 7 to 14,
            // and all others wait 1.0.
            return if (headAnim == HeadAnimations.getNames()[1] || headAnim == "head") {
                Randoms.range(7.0f, 14.0f)
            } else {
                1.0f
            }
        }

        return super.getHeadAnimationInterval(headAnim)
    }
}
