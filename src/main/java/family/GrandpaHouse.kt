package family

import app.grandpa.GrandpaScene
import app.village.move.MoveScript
import random.RandomSource
import random.Randoms
import scene.SceneActions

/**
 * Grandpa pottering about the house: he walks from one place of the yard to another and stands
 * there a little ([Wander]). Left alone he does so a few times and ends.
 */
open class GrandpaHouse : GrandpaScene("grandpa_house") {
    private var walks = 0

    /**
     * One walk to a place of the yard (nav nodes [YARD_NODES]), then a short stop.
     */
    inner class Wander : SceneActions("grandpa_house_wander") {
        override fun runActivity() {
            add(MoveScript(Randoms.pick(YARD_NODES)))
            waitFor(RandomSource.nextLongInRange(MIN_STOP_MS, MAX_STOP_MS))
        }
    }

    /**
     * Indoors, he comes out of the house first.
     */
    override fun doPrepare() = prepareWalk()

    override fun onEnter() {
        if (walks++ < MAX_WALKS) {
            add(Wander())
        } else {
            finishScene()
        }
    }

    companion object {
        /** The house door, the yard and the bench row. */
        private val YARD_NODES = arrayOf(2, 3, 9, 18)
        private const val MAX_WALKS = 4
        private const val MIN_STOP_MS = 1500L
        private const val MAX_STOP_MS = 4000L
    }
}
