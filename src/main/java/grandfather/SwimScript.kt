package grandfather

import app.grandpa.GrandpaAction

/**
 * Grandpa goes for a swim in the pond, then goes home.
 */
class SwimScript : GrandpaAction("grandpa_swim") {
    override fun doStart() {
        goTo(POND)
        playLoop("swim")
        goHome()
    }
}
