package gait

/**
 * How an actor walks: the gait's animation name (a prefix such as "run" or "graze/walk", null for
 * the default walk) and its speed factor (NaN for the actor's default), plus optional start and
 * finish frames and poses.
 */
class GaitConfig {
    var name: String? = null
    var speed: Float = Float.NaN
    var hasStart = false
    var hasFinish = false
    var startFrame: Int? = null
    var startPose: GaitPose? = null
    var finishFrame: Int? = null
    var finishPose: GaitPose? = null
}
