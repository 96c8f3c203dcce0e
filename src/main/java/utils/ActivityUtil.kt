package utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Hands links the app doesn't show itself to the apps that handle them. */
object ActivityUtil {
    /** Opens [uri] in whatever app handles it; nothing happens when no app does. */
    @JvmStatic
    fun openUri(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No app for this scheme: the link is dropped.
        }
    }
}
