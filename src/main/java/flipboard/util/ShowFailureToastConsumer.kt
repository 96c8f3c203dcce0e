/*
 * Shows the failure message as a toast on the activity for each error received, ignoring the
 * throwable's type and message.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.CustomToast
import res.StringIds
import io.reactivex.rxjava3.functions.Consumer

internal class ShowFailureToastConsumer constructor(private val activity: FlipboardActivity) : Consumer<Throwable> {

    private fun showFailureToast(throwable: Throwable) {
        CustomToast.showToastOnActivity(activity, activity.getString(StringIds.failure_message))
    }

    override fun accept(it: Throwable) = showFailureToast(it)
}
