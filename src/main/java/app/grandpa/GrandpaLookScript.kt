package app.grandpa

/**
 * Grandpa steps out and looks: up into the sky from the yard ([variant] 0) or along the road (1).
 */
class GrandpaLookScript(private val variant: Int) : GrandpaSingleAnimation(CLIPS[variant], "grandpa_look") {
    override fun doStart() {
        goTo(PLACES[variant])
        super.doStart()
    }

    private companion object {
        val CLIPS = arrayOf("mini_scene/look_in_the_sky", "mini_scene/look_along_the_road")
        val PLACES = arrayOf(YARD, ROAD)
    }
}
