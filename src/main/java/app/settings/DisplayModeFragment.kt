/*
 * Lets the user choose how items open, custom tabs or a legacy webview, and stores the choice as
 * one boolean in the global user preferences. The companion reads and writes that boolean,
 * treating custom tabs as the default when nothing is set, and maps it to a display-name resource.
 * onCreatePreferences builds one radio row per DisplayMode value and checks the current one.
 * Clicking a row unchecks the previously checked row and writes the new choice.
 */
package app.settings

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.core.content.edit
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.preference.RadioButtonPreference
import flipboard.service.SettingsPrefs
import resources.TagResources

class DisplayModeFragment : PreferenceFragmentCompat() {

    companion object {
        fun isCustomTabsEnabled(): Boolean {
            // It defaults to true, so custom tabs is the mode until the user picks otherwise.
            return SettingsPrefs.getGlobalUserSharedPrefs()
                .getBoolean("pref_key_item_display_mode_toggle", true)
        }

        fun getDisplayModeNameResId(): Int {
            val displayMode = if (isCustomTabsEnabled()) DisplayMode.CustomTabs else DisplayMode.LegacyWebview
            return displayMode.displayNameResId
        }

        fun setCustomTabsEnabled(enabled: Boolean) {
            val preferences = SettingsPrefs.getGlobalUserSharedPrefs()
            // The androidx edit block applies the change asynchronously when the block ends.
            preferences.edit {
                putBoolean("pref_key_item_display_mode_toggle", enabled)
            }
        }
    }

    private enum class DisplayMode(@StringRes val displayNameResId: Int) {
        CustomTabs(TagResources.customTabsDisplayName),
        LegacyWebview(TagResources.legacyWebviewDisplayName)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        val currentMode = if (isCustomTabsEnabled()) DisplayMode.CustomTabs else DisplayMode.LegacyWebview
        // This local variable is captured by every row's click listener, so all rows share one
        // record of which row is checked.
        var currentCheckedPreference: CheckBoxPreference? = null
        for (mode in DisplayMode.values()) {
            // The rows have no key, so the framework does not save their checked state;
            // setCustomTabsEnabled is the only thing that persists the choice.
            val preference = RadioButtonPreference(context).apply {
                setTitle(mode.displayNameResId)
                isChecked = mode == currentMode
                if (isChecked) {
                    currentCheckedPreference = this
                }
                setOnPreferenceClickListener {
                    // Only one radio button may stay checked at a time
                    if (currentCheckedPreference != this) {
                        currentCheckedPreference?.apply {
                            isChecked = false
                        }
                        currentCheckedPreference = this
                    }
                    // This runs on every click, including a click on the row that is already
                    // checked, which rewrites the same value.
                    setCustomTabsEnabled(mode == DisplayMode.CustomTabs)
                    true
                }
                isIconSpaceReserved = false
            }
            screen.addPreference(preference)
        }

        preferenceScreen = screen
    }
}
