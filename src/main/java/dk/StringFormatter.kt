package dk

import android.text.Spanned
import androidx.core.text.HtmlCompat
import helpers.formatMessage

/**
 * Formats message templates from string resources (also imported as util/utils/toolbox/
 * extensions/... StringFormatter).
 */
object StringFormatter {
    /**
     * String.format for the app's messages (see helpers.formatMessage: a Throwable argument can be
     * printed with "%-E" as its stack trace or "%-e" as its text; a format with no arguments is
     * returned as it is).
     */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = formatMessage(format, *args)

    /** [html] as styled text. */
    @JvmStatic
    fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
}

/** This template with its %-specifiers filled from [args]; see [StringFormatter.format]. */
fun String.formatWith(vararg args: Any?): String = StringFormatter.format(this, *args)
