// Stand-in for the landscape host's crash reporter: keeps the keys in memory and logs them.
package log

import rs.core.logDebug

object CrashReporter {
    private val values = LinkedHashMap<String, String?>()

    fun putBoolean(key: String, value: Boolean) {
        put(key, value.toString())
    }

    fun putString(key: String, value: String?) {
        put(key, value)
    }

    private fun put(key: String, value: String?) {
        values[key] = value
        logDebug("CrashReporter $key=$value")
    }
}
