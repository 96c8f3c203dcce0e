package tracking

import android.content.Context
import flipboard.model.Ad
import flipboard.util.FlipLogger

/**
 * Keeps a record of the ad clicks and impressions in the app's log.
 */
object AdTracker {
    private val log = FlipLogger.getLog("adtracker")

    @JvmStatic
    fun trackClick(ad: Ad?) {
        log.info("ad click: %s", ad?.ad_id ?: "-")
    }

    @JvmStatic
    fun trackImpression(ad: Ad, impressionValue: String, event: Enum<*>?, context: Context) {
        log.info("ad %s: %s", event?.name ?: "IMPRESSION", ad.ad_id ?: impressionValue)
    }
}
