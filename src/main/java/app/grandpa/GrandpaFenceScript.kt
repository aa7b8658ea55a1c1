package app.grandpa

/**
 * Grandpa mends the fence at the back of the yard, at one of its posts, then goes home.
 */
class GrandpaFenceScript : GrandpaAction("grandpa_fence") {
    override fun doStart() {
        goTo(FENCE.random(dice()))
        playLoop("fence")
        goHome()
    }

    private companion object {
        /** The back row's nodes behind the house. */
        val FENCE = arrayOf(10, 11, 42, 29)
    }
}
