package grandfather

import app.grandpa.GrandpaAction

/**
 * Winter only: grandpa skates on the frozen pond, then goes home.
 */
class SkatingScript : GrandpaAction("grandpa_skating") {
    override fun isAvailable(): Boolean = season() == "winter"

    override fun doStart() {
        goTo(POND)
        playLoop("skating")
        goHome()
    }
}
