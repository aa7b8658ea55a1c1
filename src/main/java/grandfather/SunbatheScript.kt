package grandfather

import app.grandpa.GrandpaAction

/**
 * Grandpa sunbathes by the pond a while, then goes home.
 */
class SunbatheScript : GrandpaAction("grandpa_sunbathe") {
    override fun doStart() {
        goTo(POND)
        playLoop("sunbathe", 4, 8)
        goHome()
    }
}
