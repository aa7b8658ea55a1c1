package villagers

/**
 * What the scene a person runs says about its clips: which walk and turn clips to use, how fast
 * to play a clip, how long to blend from one clip to the next and how far to step sideways.
 */
interface SceneAnimations {
    /**
     * The walk clip for a move [horizon] degrees off the ground line (0 along it, 90 straight
     * away or towards); [flipped] is true unless the move comes towards the viewer.
     */
    fun getAnimationName(horizon: Float, flipped: Boolean): String

    /**
     * The blend time in seconds from clip [cur] to clip [next].
     */
    fun getTransitionDuration(cur: String, next: String): Float

    /**
     * The turn clip used when turning while [walkAnim] plays, or null for the plain turn.
     */
    fun getTurnAnimation(walkAnim: String, forward: Boolean): String?

    /**
     * The time scale of clip [name] on track [index].
     */
    fun getSpeedFor(index: Int, name: String): Float

    /**
     * The sideways offset of the current step, in step lengths.
     */
    fun getStepOffset(): Float
}
