/*
 * Bridges the ad SDK's bid callback to an RxJava emitter. Each outcome emits exactly one map and
 * then completes: an empty map on failure, or the response's custom request parameters on success.
 * The subscriber therefore always gets a value rather than an error. Logging happens only when
 * AdManager.log is enabled.
 */
package app.startup

import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import flipboard.service.AdManager
import flipboard.util.FlipLogger
import io.reactivex.rxjava3.core.ObservableEmitter

class AmazonAdCallback internal constructor(
        internal val emitter: ObservableEmitter<Map<String, Any>>) : DTBAdCallback {

    override fun onFailure(adError: AdError) {
        val log = AdManager.log
        if (log.isEnabled) {
            // The main logger uses the bare default tag; any other logger appends ": " and its
            // name.
            Log.d(if (log == FlipLogger.main) FlipLogger.defaultTag else FlipLogger.defaultTag + ": " + log.name,
                    "Amazon TAM request failed, error: " + adError.message)
        }
        // Failure is turned into an empty map, not onError, so downstream continues without ad
        // parameters.
        emitter.onNext(mapOf())
        emitter.onComplete()
    }

    override fun onSuccess(adResponse: DTBAdResponse) {
        val customParams = adResponse.defaultDisplayAdsRequestCustomParams

        val log = AdManager.log
        if (log.isEnabled) {
            Log.d(if (log == FlipLogger.main) FlipLogger.defaultTag else FlipLogger.defaultTag + ": " + log.name,
                    "Amazon TAM request loaded, custom parameters: " +
                            customParams
                                    .entries
                                    .joinToString(transform = HeaderEntryFormatter))
        }

        emitter.onNext(customParams)
        emitter.onComplete()
    }

    companion object {
        /**
         * Formats each entry as "key = value"; joinToString's default separator gives, for
         * example, "a = 1, b = 2".
         */
        private val HeaderEntryFormatter = { x: Map.Entry<String, Any> ->
            "${x.key} = ${x.value}"
        }
    }
}
