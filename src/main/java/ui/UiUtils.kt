/*
 * App-wide helpers that empty the cache directories and show a snackbar for an optional view.
 */
package ui

import android.view.View
import com.google.android.material.snackbar.Snackbar
import flipboard.service.FlipboardManager
import java.io.File

object UiUtils {
    /** Deletes the files in the app's cache directories (images, downloaded remote files...). */
    @JvmStatic
    fun clearCaches() {
        val context = FlipboardManager.instance.appContext
        // externalCacheDir can be null (no external storage), so listOfNotNull skips it; the
        // directories themselves stay.
        listOfNotNull(context.cacheDir, context.externalCacheDir).forEach { dir ->
            dir.listFiles()?.forEach(File::deleteRecursively)
        }
    }

    @JvmStatic
    fun showSnackbarText(view: View?, text: String, durationMs: Int) {
        view ?: return
        Snackbar.make(view, text, durationMs).show()
    }
}
