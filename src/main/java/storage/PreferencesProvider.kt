package storage

import android.content.Context
import android.content.SharedPreferences

/** The app's settings preferences ("flipboard_settings", the file SettingsPrefs and the application read). */
object PreferencesProvider {
    @JvmStatic
    fun provide(context: Context): SharedPreferences =
        context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
}
