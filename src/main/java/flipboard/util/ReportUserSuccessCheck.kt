package flipboard.util

import flipboard.model.flapresponse.FlipboardBaseResponse
import io.reactivex.rxjava3.functions.Consumer

/**
 * Checks the response from the call to report the user.
 */
internal object ReportUserSuccessCheck : Consumer<FlipboardBaseResponse> {

    /**
     * An unsuccessful response becomes a RuntimeException, so it fails like any thrown error.
     */
    override fun accept(t: FlipboardBaseResponse) {
        if (!t.success) {
            throw RuntimeException("Report user failed!")
        }
    }
}
