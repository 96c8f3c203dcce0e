/*
 * Lists the push modes as radio-style entries and writes the chosen mode's key to the network
 * manager's pushMode. The current mode is found by matching the stored key against the enum keys,
 * and Enabled is used when no key matches. The companion function repeats the same lookup for
 * callers that only need the mode's display name.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.preference.RadioButtonPreference
import flipboard.service.FlipboardManager
import res.StringIds

class PushModeFragment : PreferenceFragmentCompat() {

    /**
     * Each key is the stored string, and the order of the entries is the order in which they
     * appear on screen.
     */
    @Suppress("EnumEntryName")
    private enum class PushMode(val key: String, @StringRes val displayNameResId: Int) {
        Enabled("enabled", StringIds.push_mode_enabled),
        OnDemandVideoOnly("ondemand_video_only", StringIds.push_mode_ondemand_video_only),
        OnDemand("ondemand", StringIds.push_mode_ondemand),
        Disabled("disabled", StringIds.push_mode_disabled),
    }

    companion object {
        @StringRes
        fun getCurrentDisplayNameResId(): Int {
            val pushMode: PushMode = PushMode.values().find {
                it.key == FlipboardManager.instance.networkManager.pushMode
            } ?: PushMode.Enabled

            return pushMode.displayNameResId
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context: Context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        val currentMode: PushMode = PushMode.values().find {
            it.key == FlipboardManager.instance.networkManager.pushMode
        } ?: PushMode.Enabled

        // Holds the single checked entry and is shared by every click listener, which unchecks the
        // previous entry by hand when another one is chosen.
        var currentModePreference: CheckBoxPreference? = null

        PushMode.values().forEach { mode ->
            val preference = RadioButtonPreference(context)
            preference.setTitle(mode.displayNameResId)
            preference.isChecked = mode == currentMode

            if (preference.isChecked) {
                currentModePreference = preference
            }

            preference.setOnPreferenceClickListener {
                // Clicking the entry that is already current skips the unchecking step but still
                // writes its key.
                if (currentModePreference != preference) {
                    currentModePreference?.let { it.isChecked = false }
                    currentModePreference = preference
                }

                FlipboardManager.instance.networkManager.pushMode = mode.key
                true
            }

            preference.isPersistent = false
            screen.addPreference(preference)
        }

        this.preferenceScreen = screen
    }
}
