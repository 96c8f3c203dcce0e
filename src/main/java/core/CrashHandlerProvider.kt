package core

import android.app.Application
import crash.CrashHandler

/**
 * The start-up step the application runs right after injection: installs the app's handler for
 * uncaught exceptions, which records the crash and then hands it on to the handler that was there
 * before (so the process still ends as the platform decides).
 */
object CrashHandlerProvider {
    @JvmStatic
    fun provide(): (Application) -> Unit = {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            CrashHandler.onUncaughtException(thread, throwable)
            previous?.uncaughtException(thread, throwable)
        }
    }
}
