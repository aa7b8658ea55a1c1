package controller

import yo.lib.mp.gl.landscape.core.LandscapeHost

/**
 * The bench in front of the house. No scene takes the bench, so there is never anything to free:
 * [stop], which the arena calls when a bench scene ends, does nothing.
 */
class BenchController(host: LandscapeHost) {
    /** Frees the bench; it is always free, so nothing happens. */
    fun stop() {
    }
}
