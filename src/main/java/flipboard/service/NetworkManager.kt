package flipboard.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.util.UUID

/**
 * The app's HTTP client and what it knows of the connection. [client] carries the app's network
 * interceptors (FlipboardManager.networkInterceptors); FlapClient's form posts and the ad and
 * v1 API clients are built on it.
 */
class NetworkManager(
    private val context: Context,
    private val networkInterceptors: List<Interceptor>,
) {
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder().apply {
            networkInterceptors.forEach { addNetworkInterceptor(it) }
        }.build()
    }

    val httpClient: OkHttpClient
        get() = client

    /** Sent as "jobid" with Flap requests: one id for this run of the app. */
    val sessionId: String = UUID.randomUUID().toString()

    /** Brand safety keywords of the page being read, sent with ad queries; null when none. */
    var brandSafetyKeywords: String? = null

    fun requestBuilder(): Request.Builder = Request.Builder()

    /** The response body as text (null when there is none); the body is consumed and closed. */
    fun getBody(response: Response): String? = response.body?.use { it.string() }

    private val connectivityManager: ConnectivityManager?
        get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private val capabilities: NetworkCapabilities?
        get() = connectivityManager?.let { cm -> cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } }

    val isConnected: Boolean
        get() = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    val isWifi: Boolean
        get() = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    val isMetered: Boolean
        get() = connectivityManager?.isActiveNetworkMetered ?: false

    /** The app's own switch: while it is set, background refreshes (remote files) wait. */
    @Volatile
    var isPaused: Boolean = false

    val isNetworkAvailable: Boolean
        get() = isConnected

    val isOnline: Boolean
        get() = isConnected

    val isOffline: Boolean
        get() = !isConnected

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

    val okHttpClient: OkHttpClient
        get() = client

    /** How pushed content is fetched: "enabled", "ondemand_video_only", "ondemand" or "disabled". */
    var pushMode: String
        get() = SettingsPrefs.getGlobalSharedPrefs().getString("mobile_data", "enabled") ?: "enabled"
        set(value) = SettingsPrefs.getGlobalSharedPrefs().edit().putString("mobile_data", value).apply()

    /** True while the active network is roaming. */
    @Suppress("DEPRECATION")
    fun isRoaming(): Boolean = connectivityManager?.activeNetworkInfo?.isRoaming ?: false
    /** The last page URL a web view started or finished loading, for crash reports. */
    @Volatile
    var lastLoadedUrl: String? = null

    fun onUrlLoaded(url: String?) {
        lastLoadedUrl = url
    }

    /**
     * The network coming and going, from subscription on: [flipboard.io.NetworkAvailable] when a
     * network becomes available, [flipboard.io.NetworkLost] when one is lost. The callback is
     * unregistered on dispose.
     */
    fun networkStateChanges(): io.reactivex.rxjava3.core.Observable<flipboard.io.NetworkState> =
        io.reactivex.rxjava3.core.Observable.create { emitter ->
            val manager = connectivityManager
            if (manager == null) {
                emitter.onComplete()
                return@create
            }
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) = emitter.onNext(flipboard.io.NetworkAvailable)
                override fun onLost(network: android.net.Network) = emitter.onNext(flipboard.io.NetworkLost)
            }
            manager.registerDefaultNetworkCallback(callback)
            emitter.setCancellable { manager.unregisterNetworkCallback(callback) }
        }

    /** How section pagers refresh by pulling: "enabled", or "disabled" (the pull-up footer loads more instead). */
    fun pullToRefreshMode(): String =
        SettingsPrefs.getGlobalSharedPrefs().getString("pull_to_refresh_mode", "enabled") ?: "enabled"
}
