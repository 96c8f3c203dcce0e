/*
 * Provides debug rows that clear stored hint and education state so those prompts can appear
 * again. Three rows remove keys from the global preferences, two mark a user comm as unseen
 * through UserCommSeenStore, and the last calls LengthenUrlSubject.reset(0L). No row has a key, so
 * a click changes only the targeted state and nothing is persisted for the row itself.
 */
package app.settings

import android.os.Bundle
import androidx.core.content.edit
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.snackbar.Snackbar
import flipboard.service.SettingsPrefs
import app.startup.UserCommSeenStore
import dialogs.LengthenUrlSubject

class ResetEduFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        val readerViewPreference = Preference(context).apply {
            title = "Reset Reader View Edu state"
            setOnPreferenceClickListener {
                // Removing the key, rather than writing false, makes later reads fall back to
                // their default. This row and the next one give no on-screen confirmation.
                SettingsPrefs.getGlobalSharedPrefs().edit {
                    remove("reader_view_visited")
                }
                true
            }
            isIconSpaceReserved = false
        }
        screen.addPreference(readerViewPreference)
        val paywallIndicatorEduPreference = Preference(context).apply {
            title = "Reset Paywall Indicator hint state"
            setOnPreferenceClickListener {
                SettingsPrefs.getGlobalSharedPrefs().edit {
                    remove("pref_key_auto_show_paywall_indicator_hint")
                }
                true
            }
            isIconSpaceReserved = false
        }
        screen.addPreference(paywallIndicatorEduPreference)
        val viewHistoryEduPreference = Preference(context).apply {
            title = "Reset View History EDU"
            setOnPreferenceClickListener {
                // Both view history keys are cleared in one edit, so they are applied together.
                SettingsPrefs.getGlobalSharedPrefs().edit {
                    remove("view_history_edu_seen")
                    remove("view_history_home_edu_seen")
                }
                // view is null when the fragment has no view, and the Snackbar is then skipped;
                // the state has already been cleared either way.
                view?.let {
                    Snackbar.make(it, "View History EDU state cleared!", Snackbar.LENGTH_SHORT).show()
                }
                true
            }
            isIconSpaceReserved = false
        }
        screen.addPreference(viewHistoryEduPreference)
        val personalizeEduPreference = Preference(context).apply {
            title = "Reset Personalize EDU"
            setOnPreferenceClickListener {
                // Passing false marks this user comm as not seen, so it counts as unshown again.
                UserCommSeenStore.setSeenUserComm("personalize_for_you", false)
                view?.let {
                    Snackbar.make(it, "Personalize EDU state cleared!", Snackbar.LENGTH_SHORT).show()
                }
                true
            }
            isIconSpaceReserved = false
        }
        screen.addPreference(personalizeEduPreference)

        val searchTopicsEduPreference = Preference(context).apply {
            title = "Reset Search more Topics prompt"
            setOnPreferenceClickListener {
                UserCommSeenStore.setSeenUserComm("search_more_topics_tooltip", false)
                view?.let {
                    Snackbar.make(it, "Search more topics prompt state cleared", Snackbar.LENGTH_SHORT).show()
                }
                true
            }
            isIconSpaceReserved = false
        }
        screen.addPreference(searchTopicsEduPreference)

        val privacyPolicyPreference = Preference(context).apply {
            title = "Reset Privacy Policy Updated prompt"
            setOnPreferenceClickListener {
                // The toast's second text says the prompt appears only on cold launch, so this
                // reset shows no effect until the app is started fresh.
                LengthenUrlSubject.reset(0L)
                DebugToaster.show(context, "Privacy Policy Updated prompt state cleared", "Prompt only appears on cold launch")
                true
            }
            isIconSpaceReserved = false
        }
        screen.addPreference(privacyPolicyPreference)

        // The rows appear in the order they were added.
        setPreferenceScreen(screen)
    }
}
