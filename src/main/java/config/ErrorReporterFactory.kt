/*
 * Each call wraps the settings preferences in a new ErrorReporter.
 */
package config

import android.content.SharedPreferences

object ErrorReporterFactory {
    @JvmStatic
    fun provide(settings: SharedPreferences): ErrorReporter = ErrorReporter(settings)
}
