/*
 * Holds a prepared request until a dialog is confirmed, then subscribes to it with a consumer that
 * discards each result.
 */
package flipboard.util

import androidx.fragment.app.DialogFragment
import app.messaging.NoOpConsumer
import dialogs.DialogListenerAdapter
import flipboard.model.FlapObjectResult
import io.reactivex.rxjava3.core.Observable

/**
 * Parameter value of the generic type is not used.
 */
class CompleteRequestDialogListener constructor(private val observable: Observable<FlapObjectResult<*>>)
    : DialogListenerAdapter() {
    override fun onPositive(dialog: DialogFragment) {
        // Nothing is subscribed unless the positive button is chosen.
        observable.subscribe(NoOpConsumer())
    }
}
