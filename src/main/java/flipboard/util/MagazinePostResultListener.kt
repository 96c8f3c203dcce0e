/*
 * Reacts to the result of flipping an item into magazines. For each posted magazine it records the
 * flip, refreshes that magazine's section if the user has it, adjusts the local flip count,
 * submits a usage event and shows a toast. After the loop it logs one ad flip metric when the item
 * carries an ad with metric values. Creating a new magazine goes through onGalleNex, which opens
 * the creation options and hands the new magazine id back through a callback.
 */
package flipboard.util

import android.content.Intent
import app.zentafen.FlipListener
import com.flipboard.data.models.Magazine
import flipboard.activities.FlipboardActivity
import flipboard.gui.CustomToast
import flipboard.gui.board.GalleNexHelper
import app.startup.MagazineActions
import flipboard.gui.board.MagazineUiHelper
import flipboard.io.TargetedInviteManager
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.StringIds

/**
 * Listens for whether a magazine was created or posted to.
 */
class MagazinePostResultListener constructor(
    private val activity: FlipboardActivity,
    private val origin: String,
    private val originDetail: String,
    private val item: FeedItem,
    private val fromSection: Boolean,
    private val section: Section?
) : FlipListener {

    /**
     * Dismissal needs no handling here.
     */
    override fun onDismissed() {
    }

    override fun onMagazinesSelected(magazinesPosted: List<Magazine>, wasCreated: Boolean, flipSource: Int) {
        for (magazine in magazinesPosted) {
            TargetedInviteManager.recordFlip(magazine.id)

            val service = FlipboardManager.instance
            val magazineSection = service.currentUser.findSection(magazine.remoteId)
            if (magazineSection != null) {
                // Only sections the current user already has are refreshed; other magazines skip
                // this step.
                FeedUpdater.updateSection(magazineSection, false, false)
            }
            // Called once per magazine, so posting into three magazines makes three calls.
            service.currentUser.adjustLocalFlipCount(true)

            // Send usage event information
            val usage = GalleNexHelper.zentaFenUsageEvent(magazine, fromSection, section,
                item, origin, wasCreated, flipSource)
            usage.submit(true)

            // Let the user know what happened
            val toast = activity.getString(StringIds.flipped_into_format)
            CustomToast.showToastOnActivity(activity, String.format(toast, magazine.title))
        }
        // The ad metric is logged once per call, after the loop, even when the magazine list is
        // empty.
        val ad = item.flintAd
        if (ad != null) {
            val metricValues = ad.metricValues
            if (metricValues != null) {
                AdManager.logAdMetricSimple(metricValues.flip, ad, true, false)
            }
        }
    }

    override fun onGalleNex(onCreatedCallback: (String) -> Unit) {
        // The result lambda forwards the request code, result code and data to onGalleNexResult
        // along with the creation callback.
        MagazineUiHelper.showGalleNexOptions(activity, false, origin, originDetail) { requestCode, resultCode, data -> onGalleNexResult(onCreatedCallback, requestCode, resultCode, data) }
    }

    private fun onGalleNexResult(onCreatedCallback: (String) -> Unit, requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code or a cancelled result is ignored, and the callback is never invoked.
        if (requestCode == 1338 && resultCode == android.app.Activity.RESULT_OK) {
            // A result without data or without the extra does not invoke the callback.
            data?.getStringExtra("magazine_id")?.let(onCreatedCallback)
        }
    }
}
