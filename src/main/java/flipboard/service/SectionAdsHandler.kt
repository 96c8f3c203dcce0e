package flipboard.service

import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.util.FlipLogger

/**
 * Receives the ads that a section's feed was served with (Section.Event.AdsUpdated). The feed
 * places ads itself through AdManager2, so these are only kept, by section id, for later lookups.
 */
object SectionAdsHandler {
    private val log = FlipLogger.getLog("admanager")
    private val adsBySection = HashMap<String, List<Ad>>()

    fun onAdsUpdated(activity: FlipboardActivity, feedType: String?, sectionId: String, ads: List<Ad>, isEmbedded: Boolean) {
        log.debug("[$sectionId] ${ads.size} ads served with the feed ($feedType, embedded: $isEmbedded)")
        adsBySection[sectionId] = ads
    }

    /** The ads last served with the feed of [sectionId]; empty when none were. */
    fun adsFor(sectionId: String): List<Ad> = adsBySection[sectionId] ?: emptyList()
}
