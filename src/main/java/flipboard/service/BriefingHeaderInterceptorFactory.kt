/*
 * Returns a new BriefingHeaderInterceptor per call, so AdRequests can hand it to lazy.
 */
package flipboard.service

class BriefingHeaderInterceptorFactory : () -> BriefingHeaderInterceptor {
    override fun invoke(): BriefingHeaderInterceptor = BriefingHeaderInterceptor()
}
