package flipboard.service

import flipboard.model.RequestLogEntry
import `in`.d0_2
import `in`.w_2

class ApiTrackingInterceptor(
    private val manager: FlipboardManager
) : w_2 {

    override fun a(chain: w_2.a_2): d0_2 {
        val request = chain.l()
        val url = request.k().toString()
        // Only Flipboard API URLs are recorded, but every request is still passed on unchanged.
        if (RequestLogEntry.isFlipboardApiRequest(url)) {
            manager.requestLogTracker.trackNetworkUrl(url)
        }
        return chain.a(request)
    }
}
