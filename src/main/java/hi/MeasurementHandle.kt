package hi

import android.webkit.WebView

/**
 * An ad measurement session (IAB Open Measurement), ended when the ad's impression is logged.
 */
interface MeasurementHandle {
    fun end()
}

/**
 * Stand-in for the Open Measurement session of a web view ad (the IAB Open Measurement SDK is not
 * served here): it keeps no session, so starting, finishing and ending measure nothing.
 */
class WebViewMeasurementHandle private constructor(private val webView: WebView) : MeasurementHandle {
    fun start() {
    }

    fun finish() {
    }

    override fun end() {
    }

    companion object {
        @JvmStatic
        fun create(webView: WebView): WebViewMeasurementHandle = WebViewMeasurementHandle(webView)
    }
}
