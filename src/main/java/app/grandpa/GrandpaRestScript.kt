package app.grandpa

import action.AnimAction
import app.village.move.IdleAction

/**
 * Grandpa rests at one of his resting places ([place]: 0 the bench, 1 the grass by the tree,
 * 2 the yard, 3 the tree's shade): he wipes his brow and stands there, the longer the more
 * tired he is.
 */
class GrandpaRestScript(private val place: Int) : GrandpaAction("grandpa_rest") {
    override fun doStart() {
        goTo(PLACES[place])
        addAction(AnimAction("mini_scene/sweat"))
        repeat(1 + (grandpa.tiredness() * MAX_EXTRA_IDLES).toInt()) { addAction(IdleAction()) }
    }

    private companion object {
        val PLACES = arrayOf(BENCH, MEADOW, YARD, TREE)

        const val MAX_EXTRA_IDLES = 4
    }
}
