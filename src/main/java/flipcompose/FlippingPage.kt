package flipcompose

import android.net.Uri

/**
 * Gives the flip composer the short form of a link shown under its title: the host without
 * "www." followed by the path, without scheme, query or fragment.
 */
open class FlippingPage {
    open fun formatUrl(url: String): String {
        val uri = Uri.parse(url.trim())
        val host = uri.host ?: return url
        val path = uri.path?.trimEnd('/').orEmpty()
        return host.removePrefix("www.") + path
    }
}
