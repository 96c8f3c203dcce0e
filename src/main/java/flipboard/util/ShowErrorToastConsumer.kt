/*
 * Shows the report error message as a toast on the activity whenever an error arrives; the
 * throwable itself is ignored.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.CustomToast
import res.StringIds
import io.reactivex.rxjava3.functions.Consumer

/**
 * Shows an error toast.
 */
internal class ShowErrorToastConsumer constructor(private val activity: FlipboardActivity) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        CustomToast.showToastOnActivity(activity, activity.resources.getString(StringIds.report_error_message))
    }

}
