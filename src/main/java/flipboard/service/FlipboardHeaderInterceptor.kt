/*
 * Sets user_id to the current user's uid and ver to flapClient's version on each flipboardClient
 * request, replacing any existing values with those names.
 */
package flipboard.service

import okhttp3.Interceptor
import okhttp3.Response

class FlipboardHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val newUrlBuilder = chain.request().url.newBuilder()
        val app = FlipboardManager.instance
        newUrlBuilder.setQueryParameter("user_id", app.currentUser.uid)
        newUrlBuilder.setQueryParameter("ver", app.flapClient.version)
        val newUrl = newUrlBuilder.build()
        return chain.proceed(chain.request().newBuilder().url(newUrl).build())
    }
}
