package village

import common.Range
import random.Randoms

/**
 * Questions the village's visitors ask about the scene: day or night, the season, and where the
 * screen edges fall at a given depth.
 */
class VillageHelper(private val arena: VillageArena) {

    /** True while the sun is above the horizon. */
    fun isDay(): Boolean {
        return arena.getLandscape().getContext().astro.sun.position.elevation > 0.0
    }

    fun getSeason(): String {
        return arena.getLandscape().getContext().getSeason().getId()
    }

    /** The world x range in view at depth [z]. */
    fun visibleRange(z: Float): Range {
        return arena.getViewController().getVisibleRange(z)
    }

    /** A world x [margin] beyond the screen edge on [side] (1 left, 2 right) at depth [z]. */
    fun offscreenX(side: Int, z: Float, margin: Float): Float {
        val range = visibleRange(z)
        return if (side == 1) range.start - margin else range.end + margin
    }

    /** A random world x in view at depth [z], at least [inset] away from both screen edges. */
    fun randomVisibleX(z: Float, inset: Float): Float {
        return Randoms.inRange(visibleRange(z).inflate(-inset))
    }
}
