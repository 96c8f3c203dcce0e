/*
 * Listener for the dialog shown when no email address is on file. The positive button opens a
 * support chat through HelpshiftManager with the detail argument and dismisses; the negative
 * button only dismisses.
 */
package flipboard.service

import androidx.fragment.app.DialogFragment
import dialogs.DialogListenerAdapter
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import app.startup.HelpshiftManager

/**
 * 提供邮件确认
 *
 */
internal class RequireEmailDialogListener(
    private val activity: FlipboardActivity,
) : DialogListenerAdapter() {
    override fun onPositive(dialog: DialogFragment) {
        HelpshiftManager.openChat(activity, "detail")
        dialog.dismiss()
    }

    override fun onNegative(dialog: DialogFragment) {
        dialog.dismiss()
    }
}
