package features

import androidx.core.content.edit
import flipboard.service.SettingsPrefs

object FeatureFlags {
    /** Scroll (NGL) view mode instead of flipping; kept under the settings key "pref_key_ngl_toggle". */
    @JvmStatic
    var isScrollEnabled: Boolean
        get() = SettingsPrefs.getGlobalSharedPrefs().getBoolean("pref_key_ngl_toggle", false)
        set(value) = SettingsPrefs.getGlobalSharedPrefs().edit { putBoolean("pref_key_ngl_toggle", value) }

    /** The NGL variant: the same switch as [isScrollEnabled]. */
    class NglVariant {
        fun isEnabled(): Boolean = isScrollEnabled
    }

    @JvmField
    val nglVariant = NglVariant()

    @JvmStatic
    fun setNglEnabled(enabled: Boolean) {
        isScrollEnabled = enabled
    }
}
