package overlay

import level.SpineTimeline
import levels.VillageLevels.LevelType

/**
 * Draws an actor in the depth order of another [level] than the one it walks on, for a walk
 * that passes in front of (or behind) what stands on that level.
 */
class Overlay private constructor(val level: LevelType) {
    /**
     * The depth the actor is sorted at: just in front of the level.
     */
    fun depthZ(root: SpineTimeline): Float = root.get(level).depthZ() - 1f

    override fun toString(): String = "Overlay(${level.label})"

    companion object {
        /**
         * The overlay of the level named [name] ("bench", "tree", ...), or null for no level.
         */
        fun fromName(name: String): Overlay? {
            val level = LevelType.entries.firstOrNull { it.label == name.lowercase() && it != LevelType.NONE }
            return level?.let { Overlay(it) }
        }
    }
}
