package dk

import helpers.formatMessage

/**
 * String.format for the app's messages (see helpers.formatMessage: a Throwable argument can be
 * printed with "%-E" as its stack trace or "%-e" as its text; a format with no arguments is returned
 * as it is).
 */
object StringFormatter {
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = formatMessage(format, *args)
}
