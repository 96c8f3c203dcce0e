/*
 * Bridges feed ad events to click logging and Open Measurement tracking. One event opens the ad's
 * URL and logs a click. Another stores the ad's view and may start a verification session. The
 * remaining two either finish and drop that session, or signal an impression on it and pass it to
 * the manager. The session and view fields are shared between these calls, so the impression path
 * relies on a view stored earlier.
 */
package app.feed

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdManager2
import hi.OpenMeasurementSession

class AdActionListener(
    private val activity: FlipboardActivity,
    private val adManager: AdManager2,
) : FeedSectionView.AdEventListener {
    private var verificationSession: OpenMeasurementSession? = null
    private lateinit var adView: View

    override fun onAdShown(ad: Ad) {
        // A referenced item takes precedence over the ad's own item.
        val adItem = ad.item.refersTo ?: ad.item
        AdManager.openAdUrl(activity, null, adItem.flintAd, adItem.sourceURL)
        AdManager.logAdClick(adItem.clickValue, adItem.clickTrackingUrls, adItem.flintAd, adManager.isBriefingMode)
    }

    override fun onAdClicked(ad: Ad, adView: View?) {
        adView ?: return
        this.adView = adView
        // A session starts only with vendor scripts, no DFP native ad, a sub type other than
        // "facebook" and no logged impression; otherwise any earlier session reference is replaced
        // with null.
        verificationSession = if (ad.vendor_verification_scripts != null
            && ad.item.dfpUnifiedNativeAd == null
            && ad.sub_type != "facebook"
            && !ad.impressionLogged
        ) {
            OpenMeasurementSession.createSession(
                adView,
                activity,
                ad.vendor_verification_scripts!!
            )
        } else {
            null
        }
    }

    override fun onAdDismissed(ad: Ad) {
        verificationSession?.finish()
        verificationSession = null
    }

    override fun onAdRemoved(ad: Ad) {
        verificationSession?.impressionOccurred()
        // Reading adView here throws if onAdClicked never stored a non-null view; a null session
        // skips impressionOccurred and is passed through as null.
        adManager.trackImpression(
            ad,
            ad.impression_tracking_urls,
            AdManager.AdEvent2.IMPRESSION,
            verificationSession,
            adView
        )
    }
}
