package config

import android.content.SharedPreferences

/**
 * The settings store the request locale is read from (the app graph's binding that
 * [ConfigCacheFactory] turns into the [LocaleProvider]): the content-guide edition the user chose.
 */
class ErrorReporter(private val settings: SharedPreferences) {
    /** The chosen content-guide locale, or null when the user kept the device's. */
    val contentGuideLocale: String?
        get() = settings.getString(KEY_CONTENT_GUIDE_LOCALE, null)

    private companion object {
        const val KEY_CONTENT_GUIDE_LOCALE = "content_guide_locale"
    }
}
