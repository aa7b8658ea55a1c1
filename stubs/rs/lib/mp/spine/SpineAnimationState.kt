// Stand-in for the landscape host's Spine animation state: tracks, queues, listener events.
package rs.lib.mp.spine

import kotlin.math.floor
import kotlin.math.max

/**
 * The tracks of one [SpineObject]. Each track has a current entry and a queue.
 *
 * - [setAnimation] replaces the current entry (the old one gets interrupt 1, end 2, dispose 4)
 *   and drops the queue.
 * - [addAnimation] queues after the last entry. With delay > 0 it becomes current when the
 *   previous entry's track time reaches delay; with delay <= 0 when the previous entry completes
 *   (for a looping one: at the end of its current loop) plus delay. On an empty track it becomes
 *   current at once and delay holds back its time.
 * - Listener events (0 start, 1 interrupt, 2 end, 3 complete, 4 dispose, 5 named event) are
 *   queued and delivered in order at the end of [update] and of the calls that change tracks, as
 *   spine-c does; calls made from a listener only add to the queue being delivered.
 */
class SpineAnimationState internal constructor(private val owner: SpineObject) {
    private class TrackSlot {
        var current: SpineTrackEntry? = null
        val queue = ArrayDeque<SpineTrackEntry>()
    }

    private class QueuedEvent(val entry: SpineTrackEntry, val type: Int, val name: String)

    private val tracks = ArrayList<TrackSlot>()
    private val events = ArrayDeque<QueuedEvent>()
    private var draining = false

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        val slot = slot(track)
        disposeQueue(slot)
        val old = slot.current
        val entry = createEntry(track, name, loop)
        if (old != null) {
            old.isEnded = true
            queueEvent(old, INTERRUPT)
            queueEvent(old, END)
            queueEvent(old, DISPOSE)
        }
        slot.current = entry
        queueEvent(entry, START)
        drain()
        return entry
    }

    fun addAnimation(track: Int, name: String, loop: Boolean, delay: Float): SpineTrackEntry {
        val slot = slot(track)
        val entry = createEntry(track, name, loop)
        val last = slot.queue.lastOrNull() ?: slot.current
        if (last == null) {
            entry.holdDelay = max(delay, 0f)
            slot.current = entry
            queueEvent(entry, START)
            drain()
            return entry
        }
        entry.startAt = if (delay > 0f) {
            delay
        } else {
            val d = last.duration
            val end = if (last.loop && d > 0f) d * (1 + floor(last.trackTime / d)) else max(d, last.trackTime)
            end + delay
        }
        slot.queue.addLast(entry)
        return entry
    }

    fun getCurrent(track: Int): SpineTrackEntry? {
        return tracks.getOrNull(track)?.current
    }

    fun clearTrack(track: Int) {
        val slot = tracks.getOrNull(track) ?: return
        disposeQueue(slot)
        val current = slot.current
        if (current != null) {
            current.isEnded = true
            slot.current = null
            queueEvent(current, END)
            queueEvent(current, DISPOSE)
        }
        drain()
    }

    fun clearTracks() {
        for (i in tracks.indices) {
            clearTrack(i)
        }
    }

    /** There is no mixing: the track is emptied, so [getCurrent] returns null. */
    fun setEmptyAnimation(track: Int, mixDuration: Float) {
        clearTrack(track)
    }

    fun setEmptyAnimations(mixDuration: Float) {
        clearTracks()
    }

    fun hasAnimation(name: String): Boolean {
        val data = owner.skeletonData ?: return name.isNotEmpty()
        return data.hasAnimation(name)
    }

    /** Advances every track by [dt] seconds, then delivers the queued events. */
    internal fun update(dt: Float) {
        if (dt > 0f) {
            for (slot in tracks) {
                updateTrack(slot, dt)
            }
        }
        drain()
    }

    /** Drops every entry without events (the object is being disposed). */
    internal fun hostReset() {
        for (slot in tracks) {
            slot.current?.isEnded = true
            slot.current = null
            slot.queue.forEach { it.isEnded = true }
            slot.queue.clear()
        }
        events.clear()
    }

    private fun slot(track: Int): TrackSlot {
        require(track >= 0) { "track must not be negative, track=$track" }
        while (tracks.size <= track) {
            tracks.add(TrackSlot())
        }
        return tracks[track]
    }

    private fun createEntry(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        val data = owner.skeletonData
        if (data != null && !data.hasAnimation(name)) {
            throw IllegalArgumentException("Animation not found: $name in ${data.name}")
        }
        val entry = SpineTrackEntry(this, track, name, loop, owner.animationDuration(name))
        entry.mixDuration = owner.defaultMix
        return entry
    }

    private fun disposeQueue(slot: TrackSlot) {
        while (slot.queue.isNotEmpty()) {
            val queued = slot.queue.removeFirst()
            queued.isEnded = true
            queueEvent(queued, DISPOSE)
        }
    }

    private fun updateTrack(slot: TrackSlot, dt: Float) {
        var remaining = dt
        while (remaining > 0f) {
            val current = slot.current ?: return
            if (current.isStopped) return
            val timeScale = current.timeScale
            if (timeScale <= 0f) return
            var delta = remaining * timeScale
            if (current.holdDelay > 0f) {
                if (delta <= current.holdDelay) {
                    current.holdDelay -= delta
                    return
                }
                delta -= current.holdDelay
                current.holdDelay = 0f
                remaining = delta / timeScale
            }
            val from = current.trackTime
            val next = slot.queue.firstOrNull()
            if (next == null || from + delta + EPSILON < next.startAt) {
                advanceEntry(current, from, from + delta)
                return
            }
            // The next entry takes over when the current one reaches its start time; the rest of
            // the step is spent on the next entry.
            val to = max(from, next.startAt)
            advanceEntry(current, from, to)
            remaining -= (to - from) / timeScale
            slot.queue.removeFirst()
            current.isEnded = true
            queueEvent(current, END)
            queueEvent(current, DISPOSE)
            slot.current = next
            queueEvent(next, START)
        }
    }

    /**
     * Moves [entry] from track time [from] to [to] and queues the events and completions passed
     * on the way. Times are compared shifted by [EPSILON], so that sums of 1/30 s steps that land
     * a hair short of a frame still count as reaching it.
     */
    private fun advanceEntry(entry: SpineTrackEntry, from: Float, to: Float) {
        entry.trackTime = to
        if (to <= from) return
        val duration = entry.duration
        val keys = owner.stateData.eventsFor(entry.animationName)
        val start = from + EPSILON
        val end = to + EPSILON
        if (entry.loop && duration > 0f) {
            val firstCycle = floor(start / duration).toInt()
            val lastCycle = floor(end / duration).toInt()
            for (cycle in firstCycle..lastCycle) {
                val base = cycle * duration
                val windowStart = if (cycle == firstCycle) start - base else 0f
                val windowEnd = if (cycle == lastCycle) end - base else duration
                for (key in keys) {
                    if (key.time >= windowStart && key.time < windowEnd) {
                        queueEvent(entry, EVENT, key.name)
                    }
                }
                if (cycle < lastCycle) {
                    queueEvent(entry, COMPLETE)
                }
            }
        } else {
            for (key in keys) {
                if (key.time >= start && key.time < end && key.time <= duration) {
                    queueEvent(entry, EVENT, key.name)
                }
            }
            if (start < duration && end >= duration) {
                queueEvent(entry, COMPLETE)
            }
        }
    }

    private fun queueEvent(entry: SpineTrackEntry, type: Int, name: String = "") {
        events.addLast(QueuedEvent(entry, type, name))
    }

    private fun drain() {
        if (draining) return
        draining = true
        try {
            while (events.isNotEmpty()) {
                val event = events.removeFirst()
                event.entry.listener?.invoke(this, event.type, event.entry, event.name)
                if (event.type == COMPLETE) {
                    event.entry.fireCompleteCallbacks()
                }
                owner.renderer.onSpineEvent.dispatch(SpineEvent(owner, event.entry, event.type, event.name))
            }
        } finally {
            draining = false
        }
    }

    companion object {
        const val START = 0
        const val INTERRUPT = 1
        const val END = 2
        const val COMPLETE = 3
        const val DISPOSE = 4
        const val EVENT = 5

        /** Tolerance in seconds for comparing track times with frame and end times. */
        const val EPSILON = 1e-4f
    }
}
