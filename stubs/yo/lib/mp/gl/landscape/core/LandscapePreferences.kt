// Stand-in for the landscape host's per-landscape preferences (kept in memory).
package yo.lib.mp.gl.landscape.core

/**
 * Timestamps by key, in epoch milliseconds; 0 means unset. The host keeps one set per landscape
 * id for its lifetime, so a landscape opened again finds what it stored before.
 */
class LandscapePreferences private constructor() {
    private val timestamps = HashMap<String, Long>()

    fun getTimestamp(key: String): Long {
        return timestamps[key] ?: 0L
    }

    fun setTimestamp(key: String, value: Long) {
        timestamps[key] = value
    }

    companion object {
        private val byId = HashMap<String, LandscapePreferences>()

        /** The preferences of the landscape [id]. */
        fun of(id: String): LandscapePreferences = byId.getOrPut(id) { LandscapePreferences() }

        /** Host side: a new host starts with nothing stored. */
        fun clearAll() {
            byId.clear()
        }
    }
}
