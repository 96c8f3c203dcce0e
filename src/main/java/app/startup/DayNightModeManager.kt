package app.startup

import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import flipboard.service.SettingsPrefs
import res.StringIds

/**
 * The chosen mode is stored as the enum ordinal under "pref_key_day_night_mode". With nothing
 * stored, it falls back to SYSTEM on API 29 and up and to LIGHT below that.
 */
object DayNightModeManager {

    // Applies the stored Day / Night mode to the application.
    fun applyNightMode() {
        val dayNightMode = getNightMode()
        AppCompatDelegate.setDefaultNightMode(dayNightMode.mode)
    }

    // Fetches the current Day / Night configuration mode for the application.
    fun getNightMode() = DayNightMode.values()[SettingsPrefs.getGlobalSharedPrefs().getInt(
        "pref_key_day_night_mode",
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) DayNightMode.SYSTEM.ordinal else DayNightMode.LIGHT.ordinal
    )]

    // Stores the specified mode and applies it to the application.
    fun setNightMode(value: DayNightMode) = with(SettingsPrefs.getGlobalSharedPrefs().edit()) {
        putInt("pref_key_day_night_mode", value.ordinal)
        apply()
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so this call already reads the new value.
        applyNightMode()
    }

    // Theme modes the application supports.
    enum class DayNightMode(val displayNameResId: Int, val mode: Int, val requiresApi29: Boolean) {
        /**
         * The order of these entries matters because ordinals are what gets stored. Reordering or
         * inserting entries changes which mode a saved preference maps to.
         */
        SYSTEM(displayNameResId = StringIds.night_mode_mode_follow_system, mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, requiresApi29 = true),
        LIGHT(displayNameResId = StringIds.night_mode_mode_light, mode = AppCompatDelegate.MODE_NIGHT_NO, requiresApi29 = false),
        DARK(displayNameResId = StringIds.night_mode_mode_dark, mode = AppCompatDelegate.MODE_NIGHT_YES, requiresApi29 = false)
    }

}
