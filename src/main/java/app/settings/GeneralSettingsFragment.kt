/*
 * Builds a settings screen entirely in code from two categories: one with links to account,
 * notification and language pages plus a public-profile switch, and one holding a log-out entry
 * behind a confirmation dialog. onCreatePreferences creates an empty screen, fills it through
 * addGeneralCategory and then addDialogPreference, and only after that assigns it to the fragment,
 * so the general category is added above the log-out one. No entry persists a value; each acts
 * only through a click listener or an intent.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.startup.setUpperTitle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.GenericActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.preference.FLPreferenceCategory
import flipboard.service.FlipboardManager
import flipboard.service.UpdateAndRatePrompts
import res.StringIds

class GeneralSettingsFragment : PreferenceFragmentCompat() {
    /**
     * Adds a category holding one log-out entry, and attaches the category to the screen before
     * putting the entry into it.
     */
    private fun addDialogPreference(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context)
        category.useZeroMargins = true
        category.isPersistent = false
        screen.addPreference(category)
        val prefDialog = Preference(context)
        prefDialog.setTitle(StringIds.log_out)
        // Each click builds and shows a new dialog; returning true marks the click as handled.
        prefDialog.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val dialog = MaterialAlertDialogBuilder(context)
            // The confirmation title is formatted with the app title string as its argument.
            val dialogTitle = getString(StringIds.confirm_log_out_title, getString(StringIds.flipboard_app_title))
            dialog.setUpperTitle(dialogTitle)
            dialog.setMessage(StringIds.confirm_log_out_message)
            // Passes the fragment's host activity as it is at the time the button is pressed, not
            // at build time.
            dialog.setPositiveButton(StringIds.log_out) { dialog, which ->
                FlipboardManager.instance.logoutAndRestart(activity)
            }
            // A null listener means the cancel button only dismisses the dialog.
            dialog.setNegativeButton(StringIds.cancel, null)
            dialog.show()
            true
        }
        prefDialog.isPersistent = false
        category.addPreference(prefDialog)
    }

    /**
     * Inside the apply block `this` is the Context, which is why the languages intent must reach
     * the fragment's getString through this@GeneralSettingsFragment.
     */
    private fun addGeneralCategory(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context)
        category.useZeroMargins = true
        category.isPersistent = false
        screen.addPreference(category)
        context.apply {
            val prefAccounts = Preference(context)
            prefAccounts.setTitle(StringIds.accounts)
            prefAccounts.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Accounts and notifications open the same activity and differ only in the integer
                // passed to start.
                GenericActivity.start(context, 1)
                true
            }
            prefAccounts.isPersistent = false
            category.addPreference(prefAccounts)
            val prefNotification = Preference(context)
            prefNotification.setTitle(StringIds.notification_settings)
            prefNotification.setOnPreferenceClickListener {
                GenericActivity.start(context, 0)
                true
            }
            prefNotification.isPersistent = false
            category.addPreference(prefNotification)
            val prefLanguages = Preference(context)
            prefLanguages.setTitle(StringIds.languages)
            // The intent is built once, when the screen is created, and the preference framework
            // launches it on click instead of a listener.
            prefLanguages.intent = GenericFragmentActivity.createIntent(
                this, this@GeneralSettingsFragment.getString(StringIds.languages),
                2, "settings", 1
            )
            prefLanguages.isPersistent = false
            category.addPreference(prefLanguages)
            val prefProfilePublicity = SwitchPreferenceCompat(context)
            // The initial state is read from the current user once, while the screen is built, and
            // is not refreshed afterwards.
            prefProfilePublicity.isChecked = FlipboardManager.instance.currentUser.isProfilePublic
            prefProfilePublicity.setTitle(StringIds.public_profile)
            prefProfilePublicity.setOnPreferenceClickListener {
                // Captures the checked state as it is when the listener runs and passes its
                // negation to the dialog together with three callbacks: the first disables the
                // switch, the second re-enables it, and the third sets it to the negation of the
                // captured value.
                val oldIsProfilePublic: Boolean = prefProfilePublicity.isChecked
                UpdateAndRatePrompts.showProfilePrivacyDialog(
                    context,
                    !oldIsProfilePublic, {
                        prefProfilePublicity.isEnabled = false
                    }, {
                        prefProfilePublicity.isEnabled = true
                    }, {
                        prefProfilePublicity.isChecked = !oldIsProfilePublic
                    })
                true
            }
            prefProfilePublicity.isPersistent = false
            category.addPreference(prefProfilePublicity)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        addGeneralCategory(context, screen)
        addDialogPreference(context, screen)

        this.preferenceScreen = screen
    }
}
