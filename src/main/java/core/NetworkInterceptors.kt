package core

import okhttp3.Interceptor

/**
 * Interceptors that run at the network level of every client the app builds (after redirects and
 * retries, seeing the bytes on the wire). A release build adds none; debug tools would add theirs here.
 */
object NetworkInterceptors {
    @JvmStatic
    fun provide(): List<Interceptor> = emptyList()
}
