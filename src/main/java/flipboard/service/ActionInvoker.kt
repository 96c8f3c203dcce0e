/*
 * An RxJava Consumer that runs each lambda it receives at once, on the calling thread, and lets
 * any exception it throws propagate to the caller.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Consumer

object ActionInvoker : Consumer<() -> Unit> {
    private fun invokeAction(action: () -> Unit) {
        action.invoke()
    }

    override fun accept(action: () -> Unit) {
        invokeAction(action)
    }
}
