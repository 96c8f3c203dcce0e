/*
 * Reacts to a successful email update by showing a dialog that says where the confirmation mail
 * went and offers to open a mail app or defer. The result payload is not read; the message is
 * filled from the address passed in.
 */
package flipboard.service

import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.FlapObjectResult
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import io.reactivex.rxjava3.functions.Consumer
import dialogs.AlertDialogFragment
import res.StringIds

/**
 * 确认邮箱
 *
 */
internal class ConfirmEmailSuccessConsumer(
    private val activity: FlipboardActivity,
    private val emailAddress: String,
) : Consumer<FlapObjectResult<String>> {
    override fun accept(t: FlapObjectResult<String>) {
        val dialog = AlertDialogFragment()
        dialog.apply {
            setTitle(StringIds.confirm_email_sent_title)
            setMessage(this@ConfirmEmailSuccessConsumer.activity.getString(StringIds.confirm_email_sent_message, emailAddress))
            setPositiveText(StringIds.open_mail)
            setNegativeText(StringIds.not_now)
            // The listener gets this same dialog so its positive handler can start the mail app
            // from the fragment.
            setListener(ConfirmEmailPromptListener(dialog))
            showIfActive(this@ConfirmEmailSuccessConsumer.activity, "confirm_success_dialog")
        }
        // Logged after the showIfActive call with no check of whether the dialog actually
        // appeared.
        UsageEvent.create(EventAction.enter, EventCategory.alert)
            .set(CommonEventData.type, "confirm_email_prompt")
            .submit()
    }
}
