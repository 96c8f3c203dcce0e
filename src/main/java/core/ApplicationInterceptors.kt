package core

import okhttp3.Interceptor

/**
 * Interceptors that run at the application level of every client the app builds, before the
 * per-API ones. A release build adds none.
 */
object ApplicationInterceptors {
    @JvmStatic
    fun provide(): List<Interceptor> = emptyList()
}
