/*
 * Shows the confirm-email error string as a toast when the email update fails; the throwable is
 * not read, and nothing appears if the activity has no toastHelper.
 */
package flipboard.service

import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import res.StringIds
import io.reactivex.rxjava3.functions.Consumer

internal class ConfirmEmailErrorConsumer(
    private val activity: FlipboardActivity
) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        activity.toastHelper?.showPrimary(
            activity.getString(
                StringIds.confirm_email_error
            )
        )
    }
}
