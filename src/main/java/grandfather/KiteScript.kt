package grandfather

import app.grandpa.GrandpaAction

/**
 * Grandpa flies a kite on the road, then goes home.
 */
class KiteScript : GrandpaAction("grandpa_kite") {
    override fun doStart() {
        goTo(ROAD)
        playLoop("kite", 4, 8)
        goHome()
    }
}
