package village

import yo.lib.mp.gl.landscape.core.Landscape

/**
 * The village landscape: its arena holds the actors, props and visitors; the pond is a scenery
 * part of its own.
 */
class VillageLandscape : Landscape() {

    init {
        setArena(VillageArena())
        addPart(PondWater())
    }

    companion object {
        /**
         * The depth of the far edge of the village ground; the backyard path runs 200 in front of
         * it.
         */
        private const val BACK_Z = 1700f

        fun getBackZ(): Float {
            return BACK_Z
        }
    }
}
