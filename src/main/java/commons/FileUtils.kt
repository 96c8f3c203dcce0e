package commons

import java.io.Closeable
import java.io.File
import java.io.IOException

/** File helpers. */
object FileUtils {
    /** Deletes [file] and, for a directory, everything in it; true when all of it went. */
    @JvmStatic
    fun deleteRecursively(file: File): Boolean = file.deleteRecursively()

    /** Closes [closeable], ignoring a null one and any IOException. */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
        }
    }
}
