package grandfather

import app.grandpa.GrandpaAction

/**
 * Grandpa digs his garden with the spade, then goes home. Left to himself (not in mode 1) he
 * does not garden in winter.
 */
class SpadeScript : GrandpaAction("grandpa_spade") {
    override fun isAvailable(): Boolean = isMode(1) || season() != "winter"

    override fun doStart() {
        goTo(GARDEN)
        playLoop("spade")
        goHome()
    }
}
