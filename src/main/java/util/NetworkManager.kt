package util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * The device's connection as the app sees it, read from ConnectivityManager on each call.
 * [isPaused] is the app's own switch: while it is set, background refreshes (remote files) wait.
 */
class NetworkManager(context: Context) {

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
}
