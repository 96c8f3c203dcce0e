package app.inject

import android.content.Context
import android.content.res.Resources
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import core.PREF_KEY_LOCALE_OVERRIDE
import flipboard.service.SettingsPrefs
import java.util.Locale

/**
 * The app locale: the override chosen in the internal tools (kept in the settings and applied by
 * the application at start, see core.applyLocaleOverride), or else the system's.
 */
object LocaleOverride {
    /** The chosen override ("en_US" form), or null when the app follows the system locale. */
    @JvmStatic
    val localeOverride: String?
        get() = SettingsPrefs.getGlobalSharedPrefs().getString(PREF_KEY_LOCALE_OVERRIDE, null)

    /** The system's locale, whatever the app overrides. */
    @JvmStatic
    val systemLocale: String
        get() = Resources.getSystem().configuration.locales[0].toString()

    /** The locale the app runs in ("en_US" form). */
    @JvmStatic
    fun getCurrentLocale(): String = localeOverride ?: Locale.getDefault().toString()

    @JvmStatic
    fun isEnglishLocale(): Boolean = getCurrentLocale().startsWith("en")

    /** The dynamic home is built for English editions only. */
    @JvmStatic
    fun isDynamicHomeSupported(): Boolean = isEnglishLocale()

    /**
     * Lets the user pick the app locale (first entry: follow the system); the choice is saved and
     * [onPicked] runs. It takes effect when the app starts again.
     */
    @JvmStatic
    fun showLocalePicker(context: Context, onPicked: () -> Unit) {
        val locales = Locale.getAvailableLocales()
            .map { it.toString() }
            .filter { it.isNotEmpty() && !it.contains('#') }
            .distinct()
            .sorted()
        val labels = listOf("Follow system locale ($systemLocale)") + locales
        AlertDialog.Builder(context)
            .setTitle("App locale")
            .setItems(labels.toTypedArray()) { _, which ->
                SettingsPrefs.getGlobalSharedPrefs().edit {
                    if (which == 0) {
                        remove(PREF_KEY_LOCALE_OVERRIDE)
                    } else {
                        putString(PREF_KEY_LOCALE_OVERRIDE, locales[which - 1])
                    }
                }
                onPicked()
            }
            .show()
    }
}
