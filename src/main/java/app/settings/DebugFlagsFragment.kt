/*
 * Builds one checkbox per registered logger name, seeded from that logger's enabled flag, and
 * flips the flag on each click.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.util.FlipLogger

/**
 * Preference fragment with a checkbox per logger that toggles whether the logger is enabled.
 */
class DebugFlagsFragment : PreferenceFragmentCompat() {
    /**
     * Inverts the logger's own flag rather than reading the checkbox; the two agree because the
     * checkbox was seeded from that flag. Returning true marks the click handled.
     */
    private fun toggleLogFlag(logName: String, preference: Preference): Boolean {
        val logger = FlipLogger.getLogger(logName)
        logger.isEnabled = !logger.isEnabled
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, key: String?) {
        val context = requireContext()

        val screen = preferenceManager.createPreferenceScreen(context)

        FlipLogger.getLoggerNames().forEach { logName ->
            val checkBox = CheckBoxPreference(context)
            checkBox.title = logName
            // No key is set, so the checked state comes from the logger each time the screen is
            // built.
            checkBox.isChecked = FlipLogger.getLogger(logName).isEnabled
            checkBox.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                toggleLogFlag(logName, it)
            }
            checkBox.isIconSpaceReserved = false
            screen.addPreference(checkBox)
        }

        preferenceScreen = screen
    }
}
