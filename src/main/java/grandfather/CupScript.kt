package grandfather

import app.grandpa.GrandpaAction

/**
 * Grandpa drinks his tea outside the door, sip by sip, then goes back in.
 */
class CupScript : GrandpaAction("grandpa_cup") {
    override fun doStart() {
        goTo(PORCH)
        playLoop("cup", 2, 5)
        goHome()
    }
}
