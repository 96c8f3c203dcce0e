package storage

import android.content.Context
import java.io.File
import java.io.IOException

/** Files the app writes for itself. */
object RxUtils {
    /**
     * A new empty file with the given extension in the app's cache folder, or null when none can
     * be made.
     */
    @JvmStatic
    fun createFile(context: Context, extension: String): File? = try {
        File.createTempFile("upload_", ".$extension", context.cacheDir)
    } catch (e: IOException) {
        null
    }
}
