package core

import flipboard.service.ApiTrackingInterceptor
import flipboard.service.FlipboardManager
import okhttp3.Interceptor

/**
 * Interceptors that run at the network level of every client the app builds (after redirects and
 * retries, seeing the bytes on the wire): ApiTrackingInterceptor, which keeps the request log. The
 * manager it reports to is built with this list, so it is looked up when a request runs.
 */
object NetworkInterceptors {
    @JvmStatic
    fun provide(): List<Interceptor> = listOf(Interceptor { ApiTrackingInterceptor(FlipboardManager.instance).intercept(it) })
}
