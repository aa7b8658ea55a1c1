package app.renlatec

import catwander.CatActor
import cats.CatScript
import grandma.Grandma
import interaction.Interaction
import script.Actor

/**
 * Grandma knits on the bench and the cat plays with her clew. The cat is asked into the state
 * grandma is in ([targetState]); once it is there, grandma's knitting scene plays their time
 * together ([play]): she knits on while the cat plays, then she takes the clew back, which ends
 * the cat's play, and the interaction is finished.
 */
class KnitInteraction(private val grandma: Grandma, private val cat: CatActor) : Interaction {
    /**
     * Where the knitting stands: WAIT for the cat, KNIT together, FINISH once over.
     */
    enum class KnitState {
        WAIT,
        KNIT,
        FINISH
    }

    private var state = KnitState.WAIT

    fun knitState(): KnitState = state

    /**
     * The state the cat is to be in: the one grandma is in, knitting.
     */
    fun targetState(): KnitState = grandma.currentState()

    /**
     * Grandma's part of the time with the cat, as a step of her knitting scene.
     */
    fun play(): Actor = Play()

    private inner class Play : Actor() {
        private var rounds = 0

        override fun start() {
            state = KnitState.KNIT
            knit()
        }

        override fun update2(dt: Float) {
            val entry = grandma.spine.state.getCurrent(0)
            if (entry != null && !entry.isComplete) return
            if (++rounds < ROUNDS && cat.isActivityActive(CatScript.CLEW)) {
                knit()
                return
            }
            if (cat.isActivityActive(CatScript.CLEW)) cat.finishActivity()
            state = KnitState.FINISH
            finish()
        }

        override fun ended(cancelled: Boolean) {
            if (state == KnitState.KNIT) state = KnitState.FINISH
        }

        private fun knit() {
            grandma.setAnimation(0, KNIT_CLIP, false)
        }
    }

    companion object {
        private const val KNIT_CLIP = "bench/knitting/default"

        /** How many knitting clips the cat's play lasts at most. */
        private const val ROUNDS = 4
    }
}
