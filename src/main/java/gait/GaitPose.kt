package gait

/**
 * The pose a gait starts or finishes in: a frame of a named animation.
 */
class GaitPose(val animationName: String, val frame: Int)
