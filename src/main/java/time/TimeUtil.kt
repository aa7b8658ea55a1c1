package time

/**
 * Helpers for millisecond timestamps.
 */
object TimeUtil {
    /** Whether [timeMs] holds no time: a real timestamp is always after 0, so 0 and below mean unset. */
    fun isUnset(timeMs: Long): Boolean = timeMs <= 0L
}
