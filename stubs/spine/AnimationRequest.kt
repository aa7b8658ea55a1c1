// Stand-in for the landscape host's request to play an animation on a track.
package spine

/**
 * A walk or move clip loops unless [loop] says otherwise; [queue] = true queues it after the
 * current entry, starting after [delay] (see addAnimation).
 */
class AnimationRequest(
    val name: String,
    val loop: Boolean = true,
    val queue: Boolean = false,
    val delay: Float = 0f,
    val timeScale: Float = 1f
)
