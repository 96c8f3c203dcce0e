/*
 * Returns a new FlipboardHeaderInterceptor per call, so AdRequests can hand it to lazy.
 */
package flipboard.service

class FlipboardHeaderInterceptorFactory : () -> FlipboardHeaderInterceptor {
    override fun invoke(): FlipboardHeaderInterceptor = FlipboardHeaderInterceptor()
}
