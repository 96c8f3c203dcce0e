package flipboard.service

import flipboard.model.RequestLogEntry
import okhttp3.Interceptor as w_2
import okhttp3.Response as d0_2

class ApiTrackingInterceptor(
    private val manager: FlipboardManager
) : w_2 {

    override fun intercept(chain: w_2.Chain): d0_2 {
        val request = chain.request()
        val url = request.url.toString()
        // Only Flipboard API URLs are recorded, but every request is still passed on unchanged.
        if (RequestLogEntry.isFlipboardApiRequest(url)) {
            manager.requestLogTracker.trackNetworkUrl(url)
        }
        val startTime = System.currentTimeMillis()
        val response = chain.proceed(request)
        if (RequestLogEntry.isFlipboardApiRequest(url)) {
            flipboard.io.RequestLogManager.add(RequestLogEntry().apply {
                this.url = url
                httpMethod = request.method
                startTimeUTC = startTime
                timeTakenMillis = System.currentTimeMillis() - startTime
                statusCode = response.code
                finished = true
            })
        }
        return response
    }
}
