/*
 * Turns a confirmed dialog into an author report, passing the stored author id, section, activity
 * and optional reason straight through.
 */
package flipboard.util

import androidx.fragment.app.DialogFragment
import dialogs.DialogListenerAdapter
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/**
 * Reports the author once the dialog is confirmed.
 */
class ConfirmReportDialogListener constructor(private val authorId: String, private val section: Section,
                                              private val activity: FlipboardActivity, private val reason: String?) : DialogListenerAdapter() {

    override fun onPositive(dialog: DialogFragment) {
        // The reason may be null and is forwarded unchanged.
        SocialActions.ContentReporter.reportAuthor(authorId, section, activity, reason)
    }
}
