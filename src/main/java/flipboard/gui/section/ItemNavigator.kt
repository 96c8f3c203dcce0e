/*
 * Routes a tap on a feed item to the screen that shows it. open first tries a custom tab for post
 * items and falls back to dispatch, which unwraps native ads and picks a target by item type: a
 * section, album detail, comments, a video, or the item detail screen. The detail paths go through
 * openWithExtras or straight to launchItemDetail. That method adds extras, makes sure the section
 * holds the item, and starts the detail activity for a result, with a scale-up animation on
 * tablets when a view is given.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import res.AnimIds
import app.customtabs.CustomTabsLauncher
import app.feed.item.AlbumItem
import app.feed.item.Item2
import app.feed.item.MediaItem
import app.feed.item.NativeAdItem
import app.feed.item.PostItem
import app.feed.item.SectionCoverItem
import app.feed.item.SectionItem
import app.feed.item.SimplePostItem
import app.feed.item.StatusItem
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.SocialActions
import app.settings.DisplayModeFragment
import app.startup.IntentNavigator
import app.startup.VideoIntents
import usage.UsageTracker

object ItemNavigator {
    @JvmStatic
    fun open(
        item: Item2<FeedItem>,
        section: Section,
        position: Int? = null,
        activity: FlipboardActivity,
        fromSeneca: Boolean,
        view: View?,
        navFrom: String,
        promoted: Boolean = false,
        detailOptions: Boolean = false
    ) {
        // The custom tab is only tried for post items with custom tabs enabled; openCustomTab's
        // result says whether it opened, and a null position is passed as -1.
        val openInCustomTab = item is PostItem && DisplayModeFragment.isCustomTabsEnabled() &&
            CustomTabsLauncher.openCustomTab(
                activity,
                section,
                item,
                navFrom,
                position ?: -1,
                detailOptions
            )

        // When no custom tab opened, the same arguments go to dispatch, whose parameter list puts
        // detailOptions before promoted.
        if (!openInCustomTab) {
            dispatch(item, section, position, activity, fromSeneca, view, navFrom, detailOptions, promoted)
        }
    }

    fun dispatch(
        item: Item2<FeedItem>,
        section: Section,
        position: Int?,
        activity: FlipboardActivity,
        fromSeneca: Boolean,
        view: View?,
        navFrom: String,
        detailOptions: Boolean = false,
        promoted: Boolean = false
    ) {
        // Type checks below use feedItem, which may become the ad's wrapped item, while the calls
        // still receive the original item.
        var feedItem: Item2<*> = item
        var ad: Ad? = null

        // A native ad wraps the item it promotes; the click is logged and the wrapped item is opened
        if (feedItem is NativeAdItem<*, *>) {
            val content = feedItem.content
            // If the content is not an Ad, feedItem stays the native ad item and falls through to
            // the branches below with no click logged.
            if (content is Ad) {
                ad = content
                AdManager.logAdClick(feedItem.id, feedItem.clickTrackingUrls, ad, false)
                // With deep-link clicks the ad's open URL is handed to the system and no other
                // branch runs.
                if (ad.deeplink_clicks) {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(feedItem.openUrl)))
                    return
                }
                feedItem = feedItem.item
            }
        }

        // Section covers are not opened at all.
        if (feedItem is SectionCoverItem<*>) {
            return
        } else if (feedItem is SectionItem<*>) {
            var navFrom1 = navFrom
            // Taps from the generic layout are reported as section_item taps when opening a
            // section.
            if (navFrom1 == "layout") {
                navFrom1 = "section_item"
            }
            SectionLauncher.create(feedItem.sectionLink, ad, section).start(activity, navFrom1, section.remoteId, feedItem.label, null, false, null)
        } else if (feedItem is AlbumItem<*>) {
            (activity as? FlipboardActivity)?.let { SocialActions.openItemDetail(item.body, it, "item-album") }
        } else if (feedItem is StatusItem<*>) {
            SectionActionRouter.openComments(
                SectionNavigation(activity, section, "layout_item"),
                ItemFlags.FeedItemFlags(item.body, showComment = true)
            )
        } else if (FlipboardManager.instance.isTabletMode && feedItem !is MediaItem<*>) {
            val intent = IntentNavigator.detailIntentWithOptions(activity, item.label, section.remoteId, navFrom, detailOptions)
            launchItemDetail(intent, item, ad, section, position, activity, view, promoted)
        } else if (feedItem is MediaItem<*>) {
            opeVideo(item, section, activity, navFrom)
        } else {
            if (feedItem is SimplePostItem<*>) {
                UsageTracker.trackItemTap(section, item.body, 0)
            }
            openWithExtras(activity, section, item, ad, position, fromSeneca, view, navFrom, detailOptions, promoted)
        }
    }

    /**
     * Starts video playback for a media item; the article link's remote id is passed as href only
     * when the section's meta has no video icon, otherwise href stays null.
     */
    private fun opeVideo(item: Item2<FeedItem>, section: Section, flipboardActivity: FlipboardActivity, navFrom: String) {
        val sectionId = section.remoteId
        var href: String? = null
        val articleLink = item.articleLink
        if (articleLink != null) {
            val linkHref = articleLink.remoteid
            if (linkHref != null && !section.meta.videoIcon) {
                href = linkHref
            }
        }

        val itemId = item.body.idString
        VideoIntents.openVideo(flipboardActivity, sectionId, href, itemId, item.body, item.body.videoUrl, navFrom, true, false)
    }

    private fun openWithExtras(
        activity: FlipboardActivity,
        section: Section,
        item: Item2<FeedItem>,
        ad: Ad?,
        position: Int?,
        fromSeneca: Boolean,
        view: View?,
        navFrom: String,
        detailOptions: Boolean,
        promoted: Boolean
    ) {
        val intent = IntentNavigator.detailIntentWithOptions(activity, item.label, section.remoteId, navFrom, detailOptions)
        // The extras marking a Seneca launch are added only when fromSeneca is set; tablet taps
        // from dispatch never come through here.
        if (fromSeneca) {
            intent.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboard)
            intent.putExtra("opened_from_seneca", true)
        }

        launchItemDetail(intent, item, ad, section, position, activity, view, promoted)
    }

    private fun launchItemDetail(
        intent: Intent,
        item: Item2<FeedItem>,
        ad: Ad?,
        section: Section,
        position: Int?,
        activity: FlipboardActivity,
        view: View?,
        promoted: Boolean
    ) {
        // The promoted flag is always written, while the carousel position is only added when it
        // is known.
        intent.putExtra("extra_item_promoted", promoted)
        if (position != null) {
            intent.putExtra("position_in_round_up_item_carousel", position)
        }

        // Make sure the opened item can be found in the section
        if (section.findItemByIdOrDefault(item.label) == null) {
            section.addItemsUnique(listOf(item.body))
        }

        // The same request code is used for both start paths.
        var requestCode = 20034
        // The scale-up starts from the tapped view's full bounds; on tablets without a view the
        // phone path below is used.
        if (FlipboardManager.instance.isTabletMode && view != null) {
            val bundle = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle()
            IntentNavigator.startItemForResultWithOptions(activity, item.body, section, intent, requestCode, bundle)
        } else {
            IntentNavigator.startItemForResult(activity, item.body, section, intent, requestCode)
            val itemId = item.id
            // The slide-in transition and the tap log both need a non-null item id; the tablet
            // path logs no tap here.
            if (itemId != null)  {
                activity.overridePendingTransition(AnimIds.slideIn, 0)
                AdManager.logTap(itemId, ad, true, false)
            }
        }
    }
}
