package helpers

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object UriUtils {
    /**
     * The file path behind a shared [uri]: the path of a file uri, else the media store's data
     * column of a content uri; null when the provider names no path.
     */
    @JvmStatic
    fun imagePathFromUri(uri: Uri, context: Context): String? {
        if ("file".equals(uri.scheme, ignoreCase = true)) return uri.path
        return try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        } catch (e: IllegalArgumentException) {
            // The provider has no data column.
            null
        }
    }
}
