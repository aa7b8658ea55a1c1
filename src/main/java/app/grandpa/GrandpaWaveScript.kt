package app.grandpa

/**
 * Grandpa goes to the road and waves to someone passing by.
 */
class GrandpaWaveScript : GrandpaSingleAnimation("mini_scene/wave", "grandpa_wave") {
    override fun doStart() {
        goTo(ROAD)
        super.doStart()
    }
}
