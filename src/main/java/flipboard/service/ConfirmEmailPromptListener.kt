/*
 * Handles the prompt shown after a confirmation email is sent. The positive button logs an exit
 * event with method open_mail and opens the device's email app, and cancelling logs an exit event
 * with method not_now.
 */
package flipboard.service

import android.content.Intent
import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialogs.DialogListenerAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory

/**
 * 验证邮箱
 *
 */
internal class ConfirmEmailPromptListener(
    private val alertDialog: AlertDialogFragment
): DialogListenerAdapter() {
    override fun onPositive(dialog: DialogFragment) {
        UsageEvent.create(EventAction.exit, EventCategory.alert)
            .set(CommonEventData.type, "confirm_email_prompt")
            .set(CommonEventData.method, "open_mail")
            .submit()

        // Builds a main-launcher intent whose selector picks an app in the email category, so the
        // installed mail app opens at its start screen; NEW_TASK starts it in its own task.
        val intent = Intent.makeMainSelectorActivity(
            Intent.ACTION_MAIN,
            Intent.CATEGORY_APP_EMAIL
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        alertDialog.startActivity(intent)
    }

    override fun onCancel(dialog: DialogFragment) {
        UsageEvent.create(EventAction.exit, EventCategory.alert)
            .set(CommonEventData.type, "confirm_email_prompt")
            .set(CommonEventData.method, "not_now")
            .submit()
    }
}
