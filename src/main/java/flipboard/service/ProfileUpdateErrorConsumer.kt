package flipboard.service

import android.content.Context
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import res.StringIds
import io.reactivex.rxjava3.functions.Consumer

internal class ProfileUpdateErrorConsumer(
    private val onUpdateCancel: () -> Unit,
    private val context: Context
) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        // onUpdateCancel always runs. The toast shows only when context is a FlipboardActivity with a
        // toastHelper.
        onUpdateCancel.invoke()
        val activity = context as? FlipboardActivity
        activity?.toastHelper?.let {
            it.showPrimary(context.getString(StringIds.update_profile_privacy_error))
        }
    }
}
