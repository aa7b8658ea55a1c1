package arena

import levels.VillageLevels

/**
 * Where an animal walks: the level it is on and the links that lead one level up (farther from
 * the viewer) or down from there. An animal gets a fresh route for its current level (see
 * [animal.script.Animal.route]).
 */
class LevelRoute(
    var levelType: LevelId,
    var upRoute: Link?,
    var downRoute: Link?
) {
    /**
     * A level of the village. The levels themselves are [VillageLevels.LevelType].
     */
    interface LevelId {
        val label: String

        /** The same as [label]. */
        fun getName(): String = label

        companion object {
            /** The level of an animal that has not been placed yet. */
            val undefined: LevelId
                get() = VillageLevels.LevelType.NONE

            val NONE: VillageLevels.LevelType
                get() = VillageLevels.LevelType.NONE
        }
    }

    /**
     * A way to the next level: [directionCode] is 3 (up) or 4 (down), [speed] the walking speed
     * on the path, in world units per second.
     */
    class Link(val directionCode: Int, val speed: Float)

    override fun toString(): String {
        return "LevelRoute(level=${levelType.label}, up=${upRoute != null}, down=${downRoute != null})"
    }
}
