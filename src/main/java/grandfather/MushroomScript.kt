package grandfather

import app.grandpa.GrandpaAction

/**
 * Grandpa goes mushrooming at the edge of the woods behind the village, picks a few and brings
 * them home. Not in winter, unless asked to in mode 1.
 */
class MushroomScript : GrandpaAction("grandpa_mushroom") {
    override fun isAvailable(): Boolean = isMode(1) || season() != "winter"

    override fun doStart() {
        goTo(WOODS)
        playLoop("mushroom", 2, 5)
        goHome()
    }

    private companion object {
        /** The back row's far left node. */
        const val WOODS = 38
    }
}
