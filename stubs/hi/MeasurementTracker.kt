package hi

import android.webkit.WebView

/**
 * Stand-in for the Open Measurement tracker of an MRAID ad's web view (the IAB Open Measurement
 * SDK is not served here): starting, completing and cancelling it measure nothing.
 */
class MeasurementTracker private constructor(private val webView: WebView) {
    fun start() {
    }

    fun complete() {
    }

    fun cancel() {
    }

    companion object {
        @JvmStatic
        fun create(webView: WebView): MeasurementTracker = MeasurementTracker(webView)
    }
}
