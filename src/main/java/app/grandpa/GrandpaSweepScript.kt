package app.grandpa

/**
 * Grandpa sweeps in front of the house, then goes back in.
 */
class GrandpaSweepScript : GrandpaAction("grandpa_sweep") {
    override fun doStart() {
        goTo(PORCH)
        playLoop("sweep")
        goHome()
    }
}
