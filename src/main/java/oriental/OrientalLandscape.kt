package oriental

import house.House
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.Wind

/**
 * The pagoda landscape: a house whose lanterns swing in the wind.
 */
class OrientalLandscape : Landscape() {

    init {
        addPart(House())
    }

    /** The host's wind, which the house and its lanterns follow. */
    fun wind(): Wind {
        return getHost().getWind()
    }
}
