package app.scene

import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.playAnimation

/**
 * Plays [name] on [track] when the skeleton has that clip; null when it has not.
 */
fun SpineObject.trySetAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? {
    if (!state.hasAnimation(name)) return null
    return playAnimation(track, name, loop)
}
