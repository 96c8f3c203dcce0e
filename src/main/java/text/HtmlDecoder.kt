package text

import androidx.core.text.HtmlCompat

/**
 * Turns text that the server sends HTML-encoded (entities such as &amp;amp; or &amp;#39;, and
 * inline markup) into the plain text shown to the user.
 */
object HtmlDecoder {
    @JvmStatic
    fun decode(html: String): String {
        // Nothing to decode: the text is returned as it is, without the trimming fromHtml does.
        if (html.indexOf('&') < 0 && html.indexOf('<') < 0) return html
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
    }
}
