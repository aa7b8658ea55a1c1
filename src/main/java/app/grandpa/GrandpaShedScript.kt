package app.grandpa

/**
 * Grandpa rummages in the shed behind the house, then goes home.
 */
class GrandpaShedScript : GrandpaAction("grandpa_shed") {
    override fun doStart() {
        goTo(SHED)
        playLoop("shed", 1, 3)
        goHome()
    }

    private companion object {
        /** Behind the house, on the right. */
        const val SHED = 26
    }
}
