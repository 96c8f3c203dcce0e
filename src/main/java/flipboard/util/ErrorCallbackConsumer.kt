package flipboard.util

import io.reactivex.rxjava3.functions.Consumer

/**
 * Invoke callback on failure of Flap call.
 */
internal class ErrorCallbackConsumer constructor(private val callback: () -> Unit) : Consumer<Throwable> {
    /**
     * The throwable is ignored. Any failure triggers the same callback.
     */
    override fun accept(t: Throwable) {
        callback()
    }
}
