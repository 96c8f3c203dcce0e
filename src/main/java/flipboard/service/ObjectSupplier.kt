/*
 * Supplies a new FlipboardApiClient on every call.
 */
package flipboard.service

object ObjectSupplier : () -> FlipboardApiClient {
    override fun invoke(): FlipboardApiClient {
        return FlipboardApiClient()
    }
}
