package grandfather

import app.grandpa.GrandpaAction

/**
 * Grandpa chops wood on the stump with his axe, then goes home.
 */
class AxeScript : GrandpaAction("grandpa_axe") {
    override fun doStart() {
        goTo(STUMP)
        playLoop("axe")
        goHome()
    }
}
