package flipboard.util

import zk.e_2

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
