/*
 * An OkHttp interceptor that watches only requests whose URL RequestLogEntry classifies as a
 * Flipboard API request. It passes the URL to the manager's request tracker before the call. After
 * the response arrives, it adds a finished RequestLogEntry with method, start time, duration and
 * status code to RequestLogManager. Other requests pass through untouched.
 */
package flipboard.service

import flipboard.model.RequestLogEntry
import okhttp3.Interceptor
import okhttp3.Response

class ApiTrackingInterceptor(
    private val manager: FlipboardManager
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.toString()
        if (RequestLogEntry.isFlipboardApiRequest(url)) {
            // The URL is recorded before the request is sent, so it is tracked even if proceed
            // later throws.
            manager.requestLogTracker.trackNetworkUrl(url)
        }
        val startTime = System.currentTimeMillis()
        // If proceed throws, the exception propagates and no log entry is added for this request.
        val response = chain.proceed(request)
        if (RequestLogEntry.isFlipboardApiRequest(url)) {
            flipboard.io.RequestLogManager.add(RequestLogEntry().apply {
                this.url = url
                httpMethod = request.method
                startTimeUTC = startTime
                // proceed returns once headers arrive, so the duration excludes reading the body.
                // For example, a start at 1000 and a return at 1250 record 250 ms.
                timeTakenMillis = System.currentTimeMillis() - startTime
                statusCode = response.code
                finished = true
            })
        }
        return response
    }
}
