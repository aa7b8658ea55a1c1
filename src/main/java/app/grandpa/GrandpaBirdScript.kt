package app.grandpa

/**
 * Grandpa feeds the birds under the apple tree, then goes home.
 */
class GrandpaBirdScript : GrandpaAction("grandpa_bird") {
    override fun doStart() {
        goTo(TREE)
        playLoop("feed_birds", 2, 4)
        goHome()
    }
}
