// Stand-in for the landscape host's Spine animation state data: the user events of the animations.
package rs.lib.mp.spine

/**
 * Events added with [addEvent] fire as listener type 5, with their name, when an entry of that
 * animation passes the event time (frame / 30 s), on every loop.
 */
class SpineAnimationData internal constructor() {
    class EventKey(val time: Float, val name: String)

    private val events = HashMap<String, MutableList<EventKey>>()

    /** Adding the same animation, frame and name again changes nothing. */
    fun addEvent(animation: String, frame: Int, eventName: String) {
        val list = events.getOrPut(animation) { ArrayList() }
        val time = frame / SpineTrackEntry.FPS
        if (list.any { it.time == time && it.name == eventName }) return
        list.add(EventKey(time, eventName))
        list.sortBy { it.time }
    }

    internal fun eventsFor(animation: String?): List<EventKey> {
        if (animation == null) return emptyList()
        return events[animation] ?: emptyList()
    }

    internal fun copyFrom(other: SpineAnimationData) {
        for ((animation, list) in other.events) {
            for (key in list) {
                addEvent(animation, Math.round(key.time * SpineTrackEntry.FPS), key.name)
            }
        }
    }
}
