package config

import java.util.Locale

/**
 * The locale sent with every Flap request: the device language, and the content-guide edition
 * the user chose or else the device locale. Read on each request, so a changed setting applies to
 * the next one.
 */
object ConfigCacheFactory {
    @JvmStatic
    fun provide(settings: ErrorReporter): LocaleProvider = object : LocaleProvider {
        override val language: String
            get() = Locale.getDefault().language

        override val localeCg: String
            get() = settings.contentGuideLocale ?: Locale.getDefault().toString()
    }
}
