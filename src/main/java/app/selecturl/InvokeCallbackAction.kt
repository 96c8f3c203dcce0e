package app.selecturl

/**
 * Invokes the provided callback.
 */
internal class InvokeCallbackAction(val action: () -> Unit) : () -> Unit {
    override fun invoke() {
        // Exceptions thrown by the action propagate to the caller unchanged.
        action()
    }
}
