package app.grandpa

/**
 * Grandpa sits on his stool in the yard a while, then goes home.
 */
class GrandpaStoolScript : GrandpaAction("grandpa_stool") {
    override fun doStart() {
        goTo(STOOL)
        playLoop("stool")
        goHome()
    }

    private companion object {
        /** The yard right of the house. */
        const val STOOL = 18
    }
}
