package flipboard.activities

import io.reactivex.rxjava3.functions.Consumer as e_2

/**
 * Errors from the URL lookup are dropped and the cover stays shown.
 */
internal object IgnoreErrorConsumer : e_2<Throwable> {
    override fun accept(t: Throwable) {
        //ignore
    }
}
