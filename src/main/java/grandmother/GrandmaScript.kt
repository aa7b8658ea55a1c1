package grandmother

import app.grandpa.GrandmaKnitScene
import app.grandpa.ScriptBase
import app.random.WeightedChooser
import grandma.BenchGrandma
import grandma.Grandma
import person.PersonPartScript
import random.RandomSource
import script.Actor

/**
 * Grandma's life: it runs the steps it was given, then again and again picks what she does next
 * after a short rest: knitting on the bench, yoga, a rest or a nap on the bench. A script that
 * came while she was busy ([Grandma.hasPendingScript]) goes first.
 */
class GrandmaScript : ScriptBase("grandma_life") {
    override fun onUpdate() {
        val grandma = performer as? Grandma ?: return
        if (grandma.hasPendingScript()) {
            add(grandma.pendingScript())
            return
        }
        waitFor(RandomSource.nextLongInRange(MIN_REST_MS, MAX_REST_MS))
        add(nextActivity())
    }

    private fun nextActivity(): Actor {
        val pick = WeightedChooser(
            KNIT_WEIGHT to 0,
            YOGA_WEIGHT to 1,
            REST_WEIGHT to 2,
            NAP_WEIGHT to 3
        ).pick()
        return when (pick) {
            0 -> PersonPartScript(GrandmaKnitScene.GrandmaKnitFactory()).also {
                it.setActivityName(Grandma.KNIT_ACTIVITY)
            }
            1 -> GrandmaYogaScript()
            2 -> BenchGrandma()
            else -> BenchGrandma().also { it.setNap(true) }
        }
    }

    companion object {
        private const val KNIT_WEIGHT = 0.4f
        private const val YOGA_WEIGHT = 0.2f
        private const val REST_WEIGHT = 0.2f
        private const val NAP_WEIGHT = 0.2f
        private const val MIN_REST_MS = 2000L
        private const val MAX_REST_MS = 6000L
    }
}
