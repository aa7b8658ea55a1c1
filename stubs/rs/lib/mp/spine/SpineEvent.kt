// Stand-in for the landscape host: one delivered Spine listener event, reported to the host.
package rs.lib.mp.spine

/** [type] is the spine-c code: 0 start, 1 interrupt, 2 end, 3 complete, 4 dispose, 5 event. */
class SpineEvent(val spine: SpineObject, val entry: SpineTrackEntry, val type: Int, val name: String)
