/*
 * Sends non-fatal throwables to Firebase Crashlytics, tagged with whether the app is in the
 * foreground.
 */
package app.startup

import com.google.firebase.crashlytics.FirebaseCrashlytics
import util.ForegroundState

// Reports a throwable to Crashlytics along with extra context.
object CrashReporter {
    @JvmStatic
    fun reportThrowable(throwable: Throwable, extraInfo: String? = null) {
        FirebaseCrashlytics.getInstance().run {
            // Keys are set before recordException so this report carries them; a null extraInfo
            // sets no key.
            extraInfo?.let { setCustomKey("extraInfo", it) }
            setCustomKey("is_in_foreground", ForegroundState.isInForeground)
            recordException(throwable)
        }
    }

    @JvmStatic
    fun reportException(throwable: Throwable) = reportThrowable(throwable)
}
