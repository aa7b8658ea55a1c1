package app.grandpa

/**
 * Grandpa comes out into the yard and stretches, once a day while he is still fresh.
 */
class GrandpaStretchScript : GrandpaAction("grandpa_stretch") {
    override fun isAvailable(): Boolean = grandpa.canStretch()

    override fun doStart() {
        goTo(YARD)
        addAction(StretchAnimation())
    }
}
