package app.spine

/**
 * A clip to start on a track: [loadExclusively] clears the other tracks first, and the clip
 * blends in from the previous one over [mixDuration] seconds.
 */
class SpineTrackParams(
    val animationName: String,
    val loadExclusively: Boolean = false,
    val mixDuration: Float = 0f
)
