package extensions

import android.os.Handler
import android.os.Looper

/**
 * Runs work on the main thread.
 */
object MainThreadUtil {
    private val handler = Handler(Looper.getMainLooper())

    /** Posts [block] to run on the main thread, after the work already queued there. */
    @JvmStatic
    fun post(block: () -> Unit) {
        handler.post(block)
    }
}
