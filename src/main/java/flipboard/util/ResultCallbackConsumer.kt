/*
 * Runs the stored callback for each result received, ignoring the result's content and success
 * flag.
 */
package flipboard.util

import flipboard.model.FlapObjectResult
import io.reactivex.rxjava3.functions.Consumer

/**
 * Invoke callback on a Flap result.
 */
internal class ResultCallbackConsumer(private val callback: () -> Unit) : Consumer<FlapObjectResult<*>> {
    override fun accept(it: FlapObjectResult<*>) {
        callback()
    }
}
