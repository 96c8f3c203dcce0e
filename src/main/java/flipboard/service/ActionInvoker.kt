package flipboard.service

import io.reactivex.rxjava3.functions.Consumer as e_2

/**
 * Consumer that runs each action right away on the calling thread.
 */
object ActionInvoker : e_2<() -> Unit> {
    private fun invokeAction(action: () -> Unit) {
        action.invoke()
    }

    override fun accept(action: () -> Unit) {
        invokeAction(action)
    }
}
