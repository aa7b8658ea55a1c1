package app.grandpa

/**
 * Grandpa mends his tools at the workbench by the shed, then goes home.
 */
class GrandpaToolScript : GrandpaAction("grandpa_tool") {
    override fun doStart() {
        goTo(WORKBENCH)
        playLoop("tool")
        goHome()
    }

    private companion object {
        /** Next to the shed, behind the house. */
        const val WORKBENCH = 25
    }
}
