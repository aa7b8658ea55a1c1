package gait

import common.Range

/**
 * A gait an animal can be given: its animation name and speed (held in [config], the form the
 * Spine actor reads), the spread of its step distances and step offsets, and whether it is on.
 */
class GaitSettings {
    val config = GaitConfig()
    private var enabled = true
    private var distances: Range? = null
    private var offsets: Range? = null

    val isEnabled: Boolean
        get() = enabled

    /** The spread step lengths are drawn from, or null when not set. */
    val stepDistances: Range?
        get() = distances

    /** The spread sideways step offsets are drawn from, or null when not set. */
    val stepOffsets: Range?
        get() = offsets

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun setAnimationName(name: String) {
        config.name = name
    }

    fun setSpeed(speed: Float) {
        config.speed = speed
    }

    fun setStepDistances(spread: Range) {
        distances = spread
    }

    fun setStepOffsets(spread: Range) {
        offsets = spread
    }
}
