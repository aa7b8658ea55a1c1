package grandfather

import app.grandpa.GrandpaAction

/**
 * Grandpa feeds the ducks at the pond, then goes home.
 */
class DuckScript : GrandpaAction("grandpa_duck") {
    override fun doStart() {
        goTo(POND)
        playLoop("duck")
        goHome()
    }
}
