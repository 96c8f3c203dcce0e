/*
 * Builds usage events for flipping an item into a magazine and for tapping create, opens the
 * magazine-creation UI, and converts the model Magazine into the data-layer Magazine. The
 * model-based event builder goes through toBoardMagazine first, which returns null whenever a
 * required field is missing, so that builder returns null too. showGalleNex and openGalleNex both
 * choose between GalleNexDialog and CreateCustomMagazineActivity from a feature setting; only
 * openGalleNex forwards a result listener.
 */
package flipboard.gui.board

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import com.flipboard.data.models.Magazine
import app.gallenex.GalleNexDialog
import flipboard.activities.FlipboardActivity
import flipboard.galleNex.CreateCustomMagazineActivity
import flipboard.io.TargetIdHelper
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData.*
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataMethod
import flipboard.toolbox.usage.UsageEvent.EventDataType
import app.settings.FeatureSettingsFragment
import dk.StringUtils
import usage.UsageTracker
import app.startup.FlipboardUiUtils

object GalleNexHelper {

    /**
     * Creates a flip event for the item and fills in magazine details; the event is returned, not
     * submitted. The type is private_mag only when the visibility equals the private key, so any
     * other value is logged as public_mag.
     */
    fun zentaFenUsageEvent(magazine: Magazine, promoted: Boolean, section: Section?,
                             feedItem: FeedItem, navFrom: String, withCaption: Boolean, tapCount: Int): UsageEvent {
        val usageEvent = UsageTracker.createEvent(EventCategory.item, EventAction.flip, section, feedItem, null)
        // The magazine id with its auth prefix stripped is what gets logged as magazine_id.
        val authorID = FlipboardUiUtils.stripAuthPrefix(magazine.id)
        usageEvent[type] = if (magazine.visibility == MagazineVisibility.privateMagazine.key)
            EventDataType.private_mag
        else
            EventDataType.public_mag
        usageEvent[magazine_name] = magazine.title
        // A missing category is logged as an empty string.
        usageEvent[magazine_category] = magazine.category ?: ""
        usageEvent[magazine_id] = authorID
        usageEvent[refer_url] = feedItem.referUrl
        usageEvent[method] = if (withCaption) EventDataMethod.with_caption else EventDataMethod.without_caption
        // The promoted flag is written only when true, so non-promoted events omit it entirely.
        if (promoted) {
            usageEvent[UsageEvent.CommonEventData.promoted] = true
        }
        val feedSection = feedItem.section
        // target_id is set only when the item is a section and actually carries one.
        if (feedItem.isSection() && feedSection != null) {
            usageEvent[target_id] = feedSection.remoteid
        }
        // number_items records how many sections the current user has, not how many items the
        // magazine holds.
        usageEvent[number_items] = FlipboardManager.instance.currentUser.sections.size
        usageEvent[tap_count] = tapCount
        usageEvent[nav_from] = navFrom
        val adTrackingMetrics = feedItem.adMetricValues
        // When the item has ad metrics, building the event also logs a simple ad flip metric for
        // the item's ad as a side effect.
        adTrackingMetrics?.run {
            AdManager.logAdMetricSimple(flip, feedItem.flintAd, true, false)
        }

        // Default magazines also get a magazine_type of "default_" plus the title, e.g. title
        // Travel gives default_Travel.
        if (magazine.isDefault) {
            val magazineType = StringUtils.concat("default_", magazine.title)
            usageEvent[magazine_type] = magazineType
        }

        return usageEvent
    }

    fun zentaFenUsageEventForModel(magazine: flipboard.model.Magazine, promoted: Boolean, section: Section?,
                                     feedItem: FeedItem, navFrom: String, withCaption: Boolean, tapCount: Int): UsageEvent? {
        // Returns null without building an event if the model lacks any field toBoardMagazine
        // requires.
        val boardMagazine = toBoardMagazine(magazine) ?: return null
        return zentaFenUsageEvent(boardMagazine, promoted, section, feedItem, navFrom, withCaption, tapCount)
    }

    /**
     * The feature setting chooses between the dialog and the full activity; both receive the same
     * fields. An activity without a fragment manager (a deep link's) always gets the full activity.
     */
    fun showGalleNex(activity: Activity, type: CreateCustomMagazineActivity.MagazineType, promoted: Boolean, navFrom: String, tapCount: Int,
                           title: String?, description: String?, category: String?, imageURL: String?,
                           visibility: MagazineVisibility?) {
        if (FeatureSettingsFragment.useLegacyGalleNexUi() && activity is AppCompatActivity) {
            GalleNexDialog.newInstance(promoted, navFrom, tapCount, title, description, category, imageURL, visibility)
                    .show(activity.supportFragmentManager, "CreateMag")
        } else {
            CreateCustomMagazineActivity.start(activity, type, promoted, navFrom, tapCount, title, description, category, imageURL, visibility)
        }
    }

    /**
     * Like showGalleNex, but visibility defaults to public and the listener is passed to
     * whichever UI is shown.
     */
    fun openGalleNex(activity: FlipboardActivity, type: CreateCustomMagazineActivity.MagazineType, promoted: Boolean, navFrom: String, tapCount: Int,
                           title: String? = null, description: String? = null, category: String? = null, imageURL: String? = null,
                           visibility: MagazineVisibility? = MagazineVisibility.publicMagazine, listener: FlipboardActivity.ActivityResultListener? = null) {
        // FlipboardActivity already provides supportFragmentManager, so no instance check is made
        // as in showGalleNex; the magazine type is used only by the activity path.
        if (FeatureSettingsFragment.useLegacyGalleNexUi()) {
            GalleNexDialog.newInstance(promoted, navFrom, tapCount, title, description, category, imageURL, visibility, listener)
                    .show(activity.supportFragmentManager, "CreateMag")
        } else {
            CreateCustomMagazineActivity.startWithListener(activity, type, promoted, navFrom, tapCount,title, description, category, imageURL, visibility, listener)
        }
    }

    /**
     * Submits a tap_create magazine event immediately, logging rssURL as the section id and the
     * user's section count as number_items.
     */
    fun submitTapCreateEvent(rssURL: String?, targetId: String?, navFrom: String?) {
        val eventTapCreate = UsageEvent.create(EventAction.tap_create, EventCategory.magazine)
        eventTapCreate[section_id] = rssURL
        eventTapCreate[target_id] = targetId
        eventTapCreate[number_items] = FlipboardManager.instance.currentUser.sections.size
        eventTapCreate[nav_from] = navFrom
        eventTapCreate.submit()
    }

    /**
     * Maps the model magazine onto the data-layer Magazine. A missing remote id, service, target,
     * visibility or author user id returns null; a missing title or description becomes empty, and
     * the other optional fields are carried over as they are.
     */
    fun toBoardMagazine(m: flipboard.model.Magazine): Magazine? {
        val title = m.title ?: ""

        val id = m.remoteid ?: return null

        val description = m.description ?: ""

        val service = m.service ?: return null

        val target = m.magazineTarget ?: return null

        // Prefers the image's small URL and falls back to imageURL.
        val shortImage = m.image?.smallURL ?: m.imageURL

        val dateCreated = m.magazineDateCreated

        // The target id is derived from the magazine target by TargetIdHelper.
        val targetId = TargetIdHelper.parseId(target)

        // Only the visibility's key is kept, which is what the private check in zentaFenUsageEvent
        // compares against.
        val visibility = m.magazineVisibility?.key ?: return null

        val category = m.magazineCategory

        val isDefault = m.magazineIsDefault

        val userId = m.author?.userid ?: return null

        val exchange = m.exchange

        return Magazine(title, id, service, target, description, shortImage, dateCreated,
                targetId, visibility, category, isDefault, userId, exchange)
    }
}
