package hi

import android.content.Context
import android.view.View
import flipboard.model.Ad
import video.PlaybackListener

/**
 * Stand-in for an Open Measurement session over an ad view with its vendors' verification scripts
 * (the IAB Open Measurement SDK is not served here): starting, recording the impression, video
 * events and finishing measure nothing.
 */
class OpenMeasurementSession private constructor(
    private val adView: View,
    private val verificationScripts: List<Ad.VendorVerification>
) : MeasurementHandle, PlaybackListener {

    fun start() {
    }

    fun registerView() {
    }

    fun recordImpression() {
    }

    fun impressionOccurred() {
    }

    fun setFullyBuffered(fullyBuffered: Boolean) {
    }

    fun finish() {
    }

    /** Playback of the measured video resumed or paused. */
    fun resume() {
    }

    fun pause() {
    }

    override fun end() {
        finish()
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(adView: View, context: Context, verificationScripts: List<Ad.VendorVerification>, isVideo: Boolean = false): OpenMeasurementSession =
            OpenMeasurementSession(adView, verificationScripts)

        @JvmStatic
        fun createSession(adView: View, context: Context, verificationScripts: List<Ad.VendorVerification>): OpenMeasurementSession =
            create(adView, context, verificationScripts)
    }
}
