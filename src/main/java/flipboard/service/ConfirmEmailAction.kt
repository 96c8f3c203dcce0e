/*
 * Sends the email-update request behind the confirm-email dialog's send action and logs the tap.
 * invoke hands a success to ConfirmEmailSuccessConsumer, which opens the check-your-mail prompt,
 * and an error to ConfirmEmailErrorConsumer, which shows a toast.
 */
package flipboard.service

import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import app.messaging.NoOpConsumer
import util.RxUtils

/**
 * 更新邮箱地址
 *
 */
internal class ConfirmEmailAction(
    private val emailAddress: String,
    private val activity: FlipboardActivity,
    private val sectionId: String?,
    private val navFrom: String?
) : Function0<Unit> {
    override fun invoke() {
        // The call runs on a background scheduler and its result arrives on the main thread, where
        // both consumers touch the activity's UI.
        RxUtils.observeOnMainThread(
            RxUtils.subscribeInBackground(
                FlipboardManager.instance.flapClient
                    .api
                    .updateEmail(emailAddress)
            )
        )
            .doOnNext(ConfirmEmailSuccessConsumer(activity, emailAddress))
            .doOnError(ConfirmEmailErrorConsumer(activity))
            .subscribe(NoOpConsumer())

        // Submitted right after the request starts, so the tap is counted whether the request
        // later succeeds or fails.
        UsageEvent.create(EventAction.click, EventCategory.general)
            .set(CommonEventData.method, "tap_send")
            .set(CommonEventData.type, "confirm_email")
            .set(CommonEventData.section_id, sectionId)
            .set(CommonEventData.nav_from, navFrom)
            .submit()
    }
}
