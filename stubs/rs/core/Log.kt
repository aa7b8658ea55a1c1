// Stand-in for the landscape host's logging: one switchable logger that writes to stdout.
package rs.core

import core.Platform

/**
 * The single logger behind [log], [logDebug], [logMessage], [p] and [severe]. Each line is
 * prefixed with the simulated time in seconds.
 */
object RsLog {
    /** When false, [logDebug] lines are dropped. */
    var isDebugEnabled = false

    /** Where the lines go; stdout by default. Tests may replace it to capture the output. */
    var sink: (String) -> Unit = { println(it) }

    fun write(level: String, message: String) {
        val ms = Platform.currentTimeMs()
        sink(String.format("%8.3f %s %s", ms / 1000.0, level, message))
    }
}

fun log(message: String) {
    RsLog.write("I", message)
}

fun logDebug(message: String) {
    if (RsLog.isDebugEnabled) {
        RsLog.write("D", message)
    }
}

fun logMessage(message: String) {
    RsLog.write("M", message)
}

fun p(message: String) {
    RsLog.write("P", message)
}

/**
 * Logs the message as an error and returns it, so it can serve as the lazy message of
 * `require`/`check`.
 */
fun severe(message: String): Any {
    RsLog.write("E", message)
    return message
}

fun formatStackTrace(t: Throwable): String {
    return t.stackTraceToString()
}
