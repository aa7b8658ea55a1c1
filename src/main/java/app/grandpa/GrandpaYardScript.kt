package app.grandpa

import app.village.move.IdleAction

/**
 * Grandpa strolls about the yard: he stops at two to four of its places, stands a moment at
 * each, and goes home.
 */
class GrandpaYardScript : GrandpaAction("grandpa_yard") {
    override fun doStart() {
        for (place in PLACES.toList().shuffled(dice()).take(dice().nextInt(2, 5))) {
            goTo(place)
            addAction(IdleAction())
        }
        goHome()
    }

    private companion object {
        /** Nodes 18 and 40 are the yard right of the house. */
        val PLACES = arrayOf(YARD, PORCH, 18, 40, CHICKEN_YARD)
    }
}
