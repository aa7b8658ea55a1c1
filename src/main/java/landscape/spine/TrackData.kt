package landscape.spine

/**
 * The animation just put on a track, as passed to [SpineLandscapeActor.onTrackChanged].
 */
class TrackData(val animName: String, val loop: Boolean)
