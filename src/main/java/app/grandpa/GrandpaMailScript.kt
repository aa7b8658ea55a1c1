package app.grandpa

/**
 * Grandpa fetches the post from the letter box by the road, reads it there and goes home.
 */
class GrandpaMailScript : GrandpaAction("grandpa_mail") {
    override fun doStart() {
        goTo(ROAD)
        playLoop("mail", 1, 3)
        goHome()
    }
}
