package controller

import rs.core.log
import yo.lib.mp.gl.landscape.core.LandscapeHost

/**
 * Who has the bench in front of the house. [stop] frees it again and logs how long it was held,
 * on the host clock.
 */
class BenchController(private val host: LandscapeHost) {
    private var activity: String? = null
    private var startedAt = 0L

    /** Frees the bench; nothing happens when it is free. */
    fun stop() {
        val name = activity ?: return
        activity = null
        log("BenchController: \"$name\" left the bench after ${host.getModel().clock.getTime() - startedAt} ms")
    }
}
