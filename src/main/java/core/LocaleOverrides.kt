package core

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

/** Settings key of the app locale chosen in the internal tools ("en_US" form); absent = follow the system. */
const val PREF_KEY_LOCALE_OVERRIDE = "pref_key_locale_override"

/** "en_US" / "pt_BR" / "ja" as a Locale. */
fun localeFromString(value: String): Locale {
    val parts = value.split('_', '-')
    return when (parts.size) {
        1 -> Locale(parts[0])
        2 -> Locale(parts[0], parts[1])
        else -> Locale(parts[0], parts[1], parts[2])
    }
}

/**
 * Applies the locale override stored in [preferences], if any: it becomes the default locale and
 * the returned context's configuration locale. Without an override [context] is returned as it is.
 */
fun applyLocaleOverride(context: Context, preferences: SharedPreferences): Context {
    val override = preferences.getString(PREF_KEY_LOCALE_OVERRIDE, null) ?: return context
    val locale = localeFromString(override)
    Locale.setDefault(locale)
    val configuration = Configuration(context.resources.configuration)
    configuration.setLocale(locale)
    return context.createConfigurationContext(configuration)
}
