package landscape.spine

/**
 * A clip to set on a track: its name, whether it loops, and the speed it plays at (1 is the
 * clip's own speed).
 */
data class TrackAnimation(val animName: String, val loop: Boolean = false, val scale: Float = 1f)
