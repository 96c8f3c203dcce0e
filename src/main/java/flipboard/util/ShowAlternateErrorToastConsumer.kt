/*
 * Shows the generic error message as a toast on the activity for any error, without inspecting the
 * throwable.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.CustomToast
import res.StringIds
import io.reactivex.rxjava3.functions.Consumer

/**
 * Shows an error toast.
 */
internal class ShowAlternateErrorToastConsumer(private val activity: FlipboardActivity) : Consumer<Throwable> {

    private fun showAlternateErrorToast(it: Throwable) {
        // Differs from ShowErrorToastConsumer only in the string shown.
        CustomToast.showToastOnActivity(activity, activity.getString(StringIds.error_message))
    }

    override fun accept(it: Throwable) = showAlternateErrorToast(it)
}
