package flipboard.util

import io.reactivex.rxjava3.functions.Consumer as e_2

/**
 * Invoke callback on failure of Flap call.
 */
internal class ErrorCallbackConsumer constructor(private val callback: () -> Unit) : e_2<Throwable> {
    /**
     * The throwable is ignored. Any failure triggers the same callback.
     */
    override fun accept(t: Throwable) {
        callback()
    }
}
