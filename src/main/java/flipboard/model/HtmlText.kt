package flipboard.model

import android.text.Html
import util.HtmlUtils
import java.net.URLConnection
import java.util.Locale

// Text helpers FeedItem calls on util.HtmlUtils, which doesn't hold them yet. Members of that
// object win over these extensions, so they step aside once it gets them.

/** The text of an HTML fragment: tags dropped, entities decoded. */
internal fun HtmlUtils.stripHTML(html: String): String =
    Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()

/**
 * The extension of the file a URL names, lowercased and without the dot ("gif" for
 * "https://x/a.GIF?w=1"), or null when its last path segment has none.
 */
internal fun HtmlUtils.fileExtension(url: String?): String? {
    val path = url?.substringBefore('#')?.substringBefore('?') ?: return null
    val name = (if ("://" in path) path.substringAfter("://").substringAfter('/', "") else path).substringAfterLast('/')
    val dot = name.lastIndexOf('.')
    return if (dot < 0 || dot == name.length - 1) null else name.substring(dot + 1).lowercase(Locale.ROOT)
}

/** The given content type, else the MIME type that the file extension stands for, else null. */
internal fun HtmlUtils.mimeType(contentType: String?, extension: String?): String? =
    contentType ?: extension?.let { URLConnection.guessContentTypeFromName("file.$it") }
