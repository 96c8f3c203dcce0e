/*
 * An error consumer that discards every throwable it receives.
 */
package flipboard.activities

import io.reactivex.rxjava3.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        //ignore
    }
}
