package grandfather

import app.grandpa.GrandpaAction

/**
 * Grandpa mows the grass by the tree with his scythe, swath after swath, then goes home.
 */
class ScytheScript : GrandpaAction("grandpa_scythe") {
    override fun doStart() {
        goTo(MEADOW)
        playLoop("scythe")
        goHome()
    }
}
