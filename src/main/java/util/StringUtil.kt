package util

import java.util.Locale

/**
 * Locale-independent text formatting.
 */
object StringUtil {
    /** [value] formatted with [pattern], with a '.' decimal point: (1.5, "%.2f x") gives "1.50 x". */
    fun format(value: Double, pattern: String): String = String.format(Locale.ROOT, pattern, value)
}
