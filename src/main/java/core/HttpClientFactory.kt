package core

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * The base OkHttp client the app's APIs are built on: application interceptors first, network
 * interceptors at the network level. API modules derive their clients from it with newBuilder().
 */
object HttpClientFactory {
    private const val TIMEOUT_SECONDS = 30L

    @JvmStatic
    fun provide(
        applicationInterceptors: List<Interceptor>,
        networkInterceptors: List<Interceptor>,
    ): OkHttpClient = OkHttpClient.Builder().apply {
        connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        applicationInterceptors.forEach { addInterceptor(it) }
        networkInterceptors.forEach { addNetworkInterceptor(it) }
    }.build()
}
