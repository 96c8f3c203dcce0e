package crash

import android.util.Log
import diagnostics.ExceptionRecorder

/**
 * First stop for an uncaught exception: writes it to the log with the thread it died on and keeps
 * it among the recently recorded exceptions, before the previous handler takes over.
 */
object CrashHandler {
    @JvmStatic
    fun onUncaughtException(thread: Thread, ex: Throwable) {
        Log.e("flip", "uncaught exception on thread " + thread.name, ex)
        ExceptionRecorder.record(ex)
    }
}
