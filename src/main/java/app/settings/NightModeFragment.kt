/*
 * Lists the day/night modes as a radio group and applies the one picked through
 * DayNightModeManager. Every button's listener shares the captured currentChecked reference and
 * uses it to uncheck the previous choice, so at most one button stays checked. Nothing is stored
 * in preferences, because the checked state is read back from the manager each time the screen is
 * built.
 */
package app.settings

import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import app.startup.DayNightModeManager
import app.startup.DayNightModeManager.DayNightMode
import flipboard.preference.RadioButtonPreference

class NightModeFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        val currentMode = DayNightModeManager.getNightMode()
        var currentChecked: CheckBoxPreference? = null
        DayNightMode.values().forEach { mode ->
            // Only show modes that need API 29 on API >= 29
            if (mode.requiresApi29 && (Build.VERSION.SDK_INT < 29)) {
                // Skips only this mode; the loop goes on with the remaining modes.
                return@forEach
            }

            val preference = RadioButtonPreference(context).apply {
                setTitle(mode.displayNameResId)
                isChecked = (mode == currentMode)
                if (isChecked) {
                    currentChecked = this
                }
                setOnPreferenceClickListener {
                    if (currentChecked != this) {
                        currentChecked?.let { prevPreference ->
                            prevPreference.isChecked = false
                        }
                        currentChecked = this
                    }
                    // Calls setNightMode only when the mode actually changes, so tapping the
                    // already checked button leaves the mode untouched.
                    if (DayNightModeManager.getNightMode() != mode) {
                        DayNightModeManager.setNightMode(mode)
                    }
                    true
                }
                isPersistent = false
            }
            screen.addPreference(preference)
        }
        preferenceScreen = screen
    }
}
