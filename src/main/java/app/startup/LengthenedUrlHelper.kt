package app.startup

import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardUrlHandler

/**
 * Opens the target of a short link that the server lengthened.
 */
object LengthenedUrlHelper {
    /** True when the server answered with a link or url to open. */
    @JvmStatic
    fun hasLengthenedUrl(response: LengthenURLResponse?): Boolean {
        val result = response?.result ?: return false
        return response.success && (!result.link.isNullOrBlank() || !result.url.isNullOrBlank())
    }

    /** Opens the app link when there is one, else the url, through the deep link handler. */
    @JvmStatic
    fun openLengthenedUrl(context: Context, result: LengthenURLResponse.Result, navFrom: String, localIntent: Intent?) {
        val target = if (!result.link.isNullOrBlank()) result.link else result.url
        FlipboardUrlHandler.handleUrl(context, Uri.parse(target), navFrom, localIntent)
    }
}
