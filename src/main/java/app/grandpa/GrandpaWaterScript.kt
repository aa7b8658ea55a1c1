package app.grandpa

/**
 * Grandpa waters his garden with the watering can, then goes home; not in winter.
 */
class GrandpaWaterScript : GrandpaAction("grandpa_water") {
    override fun isAvailable(): Boolean = season() != "winter"

    override fun doStart() {
        goTo(GARDEN)
        playLoop("watering_can")
        goHome()
    }
}
