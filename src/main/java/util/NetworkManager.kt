package util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The device's connection as the app sees it, read from ConnectivityManager on each call.
 * [isPaused] is the app's own switch: while it is set, background refreshes (remote files) wait.
 */
class NetworkManager(context: Context, private val networkInterceptors: List<Interceptor> = emptyList()) {

    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    @Volatile
    var isPaused: Boolean = false

    private val capabilities: NetworkCapabilities?
        get() = connectivityManager?.let { cm -> cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } }

    /** True when there is an active network that reaches the internet. */
    val isConnected: Boolean
        get() = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    val isNetworkAvailable: Boolean
        get() = isConnected

    val isOnline: Boolean
        get() = isConnected

    val isOffline: Boolean
        get() = !isConnected

    /** True on a connection the user may pay for by use (most mobile data). */
    val isMetered: Boolean
        get() = connectivityManager?.isActiveNetworkMetered ?: false

    val isWifi: Boolean
        get() = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    /** Connected without a per-use cost: big downloads (full-size images) are fine. */
    fun isFastConnection(): Boolean = isConnected && !isMetered

    /** "wifi", "ethernet", "mobile", "other", or "disabled" with no usable network. */
    val connectionType: String
        get() {
            val caps = capabilities
            return when {
                caps == null || !isConnected -> "disabled"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                else -> "other"
            }
        }

    /** The app's shared HTTP client, with the network interceptors the app was built with. */
    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().apply {
            networkInterceptors.forEach { addNetworkInterceptor(it) }
        }.build()
    }

    val okHttpClient: OkHttpClient
        get() = httpClient

    fun getClient(): OkHttpClient = httpClient

    fun requestBuilder(): Request.Builder = Request.Builder()

    /** The response body as text, or null when there is none. */
    fun getBody(response: Response): String? = response.body?.string()
}
