/*
 * Gives lazily created access to three private SharedPreferences files and holds the key names
 * used for the ad override settings. Each file is opened on the first call to its getter through
 * FlipboardManager.instance.appContext, so no getter should be called before that context exists.
 * Later calls return the same instance.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences

object SettingsPrefs {
    /**
     * SharedPreferences for app settings.
     */
    private val globalSharedPrefs = lazy {
        // Kotlin's lazy is synchronized by default, so concurrent first calls still open the file
        // only once.
        FlipboardManager.instance.appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
    }

    /**
     * Global SharedPreferences kept apart from the backed-up settings.
     */
    private val globalNoBackupSharedPrefs = lazy {
        FlipboardManager.instance.appContext.getSharedPreferences("flipboard_settings_no_backup", Context.MODE_PRIVATE)
    }

    /**
     * SharedPreferences for user-facing settings.
     */
    private val globalUserSharedPrefs = lazy {
        FlipboardManager.instance.appContext.getSharedPreferences("user_settings", Context.MODE_PRIVATE)
    }

    /**
     * AdOverrideSettings uses these key names. Changing a string leaves any value already stored
     * under the old name unreachable.
     */
    object Keys {
        const val PREF_KEY_FLCPM_OVERRIDE = "pref_key_flcpm_override"
        const val PREF_KEY_PREROLL_AD_UNIT_ID_OVERRIDE = "pref_key_preroll_ad_unit_id_override"
        const val PREF_KEY_GAM_UNIT_ID_OVERRIDE = "pref_key_gam_unit_id_override"
        const val PREF_KEY_GAM_UNIT_ID_OVERRIDE_NAME = "pref_key_gam_unit_id_override_name"
        const val PREF_KEY_GAM_UNIT_ID_CUSTOM_OVERRIDES_SET = "pref_key_gam_unit_id_custom_overrides_set"
        const val PREF_KEY_GAM_UNIT_ID_CUSTOM_OVERRIDES_SET_SIZE = "pref_key_gam_unit_id_custom_overrides_set_size"
    }

    fun getGlobalSharedPrefs(): SharedPreferences {
        return globalSharedPrefs.value
    }

    fun getGlobalNoBackupSharedPrefs(): SharedPreferences {
        return globalNoBackupSharedPrefs.value
    }

    fun getGlobalUserSharedPrefs(): SharedPreferences {
        return globalUserSharedPrefs.value
    }
}
