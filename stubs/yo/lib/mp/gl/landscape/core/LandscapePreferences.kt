// Stand-in for the landscape host's per-landscape preferences (kept in memory).
package yo.lib.mp.gl.landscape.core

/** Timestamps by key, in epoch milliseconds; 0 means unset. */
class LandscapePreferences internal constructor() {
    private val timestamps = HashMap<String, Long>()

    fun getTimestamp(key: String): Long {
        return timestamps[key] ?: 0L
    }

    fun setTimestamp(key: String, value: Long) {
        timestamps[key] = value
    }
}
