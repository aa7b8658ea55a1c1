package script

import landscape.spine.SpineLandscapeActor
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Plays [name] on [track] of this skeleton; when the skeleton is an actor's, the actor's track
 * mirrors follow.
 */
fun SpineObject.playAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
    val entry = state.setAnimation(track, name, loop)
    val actor = parent as? SpineLandscapeActor
    if (actor != null && actor.spine === this && track < actor.trackEntries.size) {
        actor.trackEntries[track] = entry
        actor.trackAnimations[track] = name
    }
    return entry
}
