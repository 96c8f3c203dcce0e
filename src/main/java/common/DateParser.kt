package common

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Reads the dates the server sends for items: epoch seconds or milliseconds as a number, or an
 * ISO-8601 / RFC-822 date string. The result is epoch milliseconds, 0 when there is no date or it
 * can't be read (callers treat 0 or less as unknown).
 */
object DateParser {
    private val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss",
        "EEE, dd MMM yyyy HH:mm:ss Z",
        "yyyy-MM-dd",
    )

    @JvmStatic
    fun parse(value: String?): Long {
        val text = value?.trim()
        if (text.isNullOrEmpty()) return 0L
        text.toLongOrNull()?.let { number ->
            // Ten digits or fewer are seconds; longer numbers are already milliseconds.
            return if (text.trimStart('-').length <= 10) number * 1000L else number
        }
        for (pattern in patterns) {
            val format = SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
                isLenient = false
            }
            try {
                return format.parse(text)?.time ?: continue
            } catch (e: ParseException) {
                // try the next pattern
            }
        }
        return 0L
    }
}
