package landscape.spine

import gait.GaitConfig

/**
 * Where an actor stands, as far as its animations care: the prefix of the location's animation
 * folder, for example "park" for "park/walk/turn", and the gait used there, if any.
 */
class SpineLocation(val animationPrefix: String, val gaitConfig: GaitConfig? = null)
