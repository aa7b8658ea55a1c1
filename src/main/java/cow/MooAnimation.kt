/*
 * Plays one cow idle clip on track 0 without looping, and advance drives that track. At each "snd"
 * event it plays a moo: a random variant for "idle/moo_1", or the special moo for any other clip.
 */
package cow

import motion.Motion
import random.Randoms
import rs.lib.mp.spine.SpineAnimationState

class MooAnimation(private val animName: String) : Motion() {

    override val actorName: String get() = "moo"

    override fun bindSpineListener() {
        val cow = script.creature()
        cow.playAnimation(0, animName, false).setListener { _, type, _, eventName ->
            if (type == SpineAnimationState.EVENT && eventName == "snd") {
                val s = if (animName == "idle/moo_1") Randoms.pick(Cow.mooVariants) else Cow.mooSpecialName
                cow.soundController().play(
                    "core/$s", volume = 2f
                )
            }
        }
    }

    override fun advance(f: Float) {
        advanceTrack(0, f)
    }

}
