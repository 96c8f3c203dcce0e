package dk

import android.text.Spanned
import androidx.core.text.HtmlCompat

/**
 * Formats message templates from string resources (also imported as util/utils/toolbox/
 * extensions/... StringFormatter).
 */
object StringFormatter {
    /** [format] with its %-specifiers filled from [args] (String.format in the default locale). */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(format, *args)

    /** [html] as styled text. */
    @JvmStatic
    fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
}

/** This template with its %-specifiers filled from [args]; see [StringFormatter.format]. */
fun String.formatWith(vararg args: Any?): String = StringFormatter.format(this, *args)
