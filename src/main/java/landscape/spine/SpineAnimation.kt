package landscape.spine

/**
 * A clip to play on a Spine track: its [name] and whether it loops.
 */
data class SpineAnimation(val name: String, val loop: Boolean)
