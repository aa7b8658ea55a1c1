package app.grandpa

/**
 * Grandpa smokes his pipe by the door, then goes back in.
 */
class GrandpaPipeScript : GrandpaAction("grandpa_pipe") {
    override fun doStart() {
        goTo(PORCH)
        playLoop("pipe", 2, 5)
        goHome()
    }
}
