/*
 * Shows a single list preference, stored in the "flipboard_settings" file under
 * pref_key_search_more_topics_override, that chooses a string override value for the search more
 * topics behavior.
 */
package app.settings

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat

class SearchTopicsOverrideFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        screen.addPreference(ListPreference(context).apply {
            key = "pref_key_search_more_topics_override"
            title = "Override no dynamic sections test (739)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = title.toString()
            entries = arrayOf(
                "No Override",
                "Hint Only",
                "Title change only",
                "Both Hint and Title change"
            )
            // Values pair with entries by index and skip 1 and 2: "Hint Only" stores "3" and "Both
            // Hint and Title change" stores "5". The default "0" matches "No Override".
            entryValues = arrayOf(
                "0",
                "3",
                "4",
                "5"
            )
            setDefaultValue("0")
            isIconSpaceReserved = false
        })

        preferenceScreen = screen
    }
}
