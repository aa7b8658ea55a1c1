package grandfather

import app.grandpa.GrandpaAction

/**
 * Grandpa dances in the yard beating his tambourine, then goes home.
 */
class TamburinScript : GrandpaAction("grandpa_tamburin") {
    override fun doStart() {
        goTo(YARD)
        playLoop("tamburin")
        goHome()
    }
}
