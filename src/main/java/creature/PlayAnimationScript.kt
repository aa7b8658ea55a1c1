package creature

import animal.script.Animal
import base.DirectionUtils
import script.Actor

/**
 * Plays clip [name] on a creature. A name without a folder is a gait ("run", "canter"): the
 * creature goes along in that gait, carried by its loop clip at the gait's pace, until it has
 * left the view. A full clip name plays once.
 */
class PlayAnimationScript(private val name: String) : Actor() {
    private val gait = !name.contains("/")

    private val creature: Animal
        get() = performer as Animal

    override fun start() {
        val c = creature
        if (gait) {
            c.gaitName = name
            c.isStanding = false
            c.playAnimation(0, "$name/default", true)
        } else {
            c.playAnimation(0, name, false)
        }
    }

    override fun update2(dt: Float) {
        val c = creature
        if (!gait) {
            val entry = c.trackEntries[0]
            if (entry == null || entry.isComplete) finish()
            return
        }
        val previousX = c.worldX
        c.worldX += DirectionUtils.sign(c.direction) * c.walkSpeed * gaitFactor() * dt
        if (c.hasPassedX(c.worldX, previousX)) {
            c.exited()
            finish()
        }
    }

    /**
     * How much faster than a walk the gait goes (a trot for gaits it does not know).
     */
    private fun gaitFactor(): Float = when (name) {
        "walk" -> 1f
        "canter" -> 2f
        "run" -> Animal.RUN_FACTOR
        else -> 1.6f
    }
}
