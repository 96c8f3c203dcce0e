/*
 * Offers a choice between the flip and scroll view modes, backed by FeatureFlags.isScrollEnabled.
 * The companion lets other screens show the current mode's label without building this fragment.
 * The radio buttons share a captured currentChecked reference to keep one checked. Each click
 * writes the flag and submits a usage event.
 */
package app.settings

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import features.FeatureFlags
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent
import res.StringIds

class ViewModeFragment : PreferenceFragmentCompat() {

    private enum class ViewMode(@StringRes val displayNameResId: Int) {
        Flip(StringIds.view_mode_flip),
        Scroll(StringIds.view_mode_scroll)
    }

    companion object {
        /**
         * Returns Scroll when the flag is true and Flip otherwise. The same mapping picks the
         * button that starts out checked below.
         */
        @StringRes
        fun getCurrentDisplayNameResId(): Int
            = if (FeatureFlags.isScrollEnabled) ViewMode.Scroll.displayNameResId else ViewMode.Flip.displayNameResId
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // add radio buttons for view mode options
        val currentMode = if (FeatureFlags.isScrollEnabled) ViewMode.Scroll else ViewMode.Flip
        var currentChecked: CheckBoxPreference? = null
        ViewMode.values().forEach { mode ->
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
                    // Scroll maps to true and Flip to false. The flag is written and the event is
                    // sent on every click, even on the button that is already checked.
                    val newValue = (mode == ViewMode.Scroll)
                    FeatureFlags.isScrollEnabled = newValue

                    // post stats event
                    UsageEvent.create(
                        if (newValue) UsageEvent.EventAction.toggle_on else UsageEvent.EventAction.toggle_off,
                        UsageEvent.EventCategory.general)
                        .apply {
                            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.ngl_opt_in_settings)
                        }
                        .submit(true)
                    true
                }
                // Not persisted, because the checked state comes from FeatureFlags.
                isPersistent = false
            }
            screen.addPreference(preference)
        }
        preferenceScreen = screen
    }
}
