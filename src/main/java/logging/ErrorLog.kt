package logging

import rs.core.log
import rs.core.severe

/**
 * Error reports with context. Callers first put the values that explain the error, then report
 * it; the report is written with those values and the context starts empty again.
 */
object ErrorLog {
    private val context = LinkedHashMap<String, String>()

    fun put(key: String, value: String?) {
        context[key] = value.toString()
    }

    fun putFloat(key: String, value: Float) {
        context[key] = value.toString()
    }

    /** Writes [message] as a note (not an error) with the context. */
    fun note(message: String) {
        log(withContext("note: $message"))
    }

    /** Writes [error] as an error with the context. */
    fun report(error: Throwable) {
        severe(withContext(error.toString()))
    }

    private fun withContext(message: String): String {
        val text = if (context.isEmpty()) message else message + " " + context.entries.joinToString(", ", "{", "}")
        context.clear()
        return text
    }

    /**
     * The same log under the names `setString`/`setFloat` for the context and
     * `logError`/`logException` for the report.
     */
    object Log {
        fun setString(key: String, value: String?) = put(key, value)

        fun setFloat(key: String, value: Float) = putFloat(key, value)

        fun logError(message: String) = report(IllegalStateException(message))

        fun logException(error: Throwable) = report(error)
    }
}
