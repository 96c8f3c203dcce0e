package flipboard.app

import android.app.Application
import io.reactivex.rxjava3.plugins.RxJavaPlugins

/**
 * Where errors that no caller handles go: RxJava's undeliverable errors are passed to [reporter]
 * with the app version, or rethrown in debug builds so they show up at once.
 */
object ErrorReporting {
    fun configure(application: Application, versionName: String, debug: Boolean, reporter: (Throwable, String?) -> Unit) {
        RxJavaPlugins.setErrorHandler { throwable ->
            if (debug) {
                Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(Thread.currentThread(), throwable)
            } else {
                reporter(throwable, "${application.packageName} $versionName")
            }
        }
    }
}
