/*
 * Adds briefing query parameters to each request: fixed installation, version and user-id-type
 * values, plus user_id and app_version when the AdRequests providers are set and return non-null.
 */
package flipboard.service

import okhttp3.Interceptor
import okhttp3.Response

class BriefingHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val newUrlBuilder = chain.request().url.newBuilder()

        // In briefingClient this runs after commonHeaderInterceptor, and setQueryParameter
        // replaces any earlier value with the same name.
        newUrlBuilder.setQueryParameter("isFlipboardInstalled", "true")
        AdRequests.getUserIdProvider()?.invoke()?.let { newUrlBuilder.setQueryParameter("user_id", it) }
        newUrlBuilder.setQueryParameter("ver", "0.73")
        AdRequests.getAppVersionProvider()?.invoke()?.let { newUrlBuilder.setQueryParameter("app_version", it) }
        newUrlBuilder.setQueryParameter("user_id_type", "flipboard_briefing_access_token")
        val newUrl = newUrlBuilder.build()
        return chain.proceed(chain.request().newBuilder().url(newUrl).build())
    }
}
