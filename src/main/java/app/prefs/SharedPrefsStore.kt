/*
 * Stores integer preferences in the global user shared preferences, keyed by each PreferenceKeys
 * entry's name. Writes go through apply, so they reach memory at once but are saved to disk
 * asynchronously after putInt returns.
 */
package app.prefs

import flipboard.service.SettingsPrefs
import preferences.PreferenceKeys
import preferences.UserPreferences

object SharedPrefsStore : UserPreferences {
    override fun getInt(preference: PreferenceKeys, defaultValue: Int): Int {
        return SettingsPrefs.getGlobalUserSharedPrefs().getInt(preference.name, defaultValue)
    }

    override fun putInt(preference: PreferenceKeys, value: Int) {
        val editor = SettingsPrefs.getGlobalUserSharedPrefs().edit()
        editor.putInt(preference.name, value)
        editor.apply()
    }
}
