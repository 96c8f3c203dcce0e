/*
 * Binds to a Custom Tabs provider and keeps its session, opens feed items in a tab with social
 * actions attached, and reports how long each tab was viewed. openCustomTab works only after
 * bindCustomTabsService has connected, because the connection callback is what sets session.
 * Before launching, it saves the section and item context in CustomTabsDataStore. Later, the
 * session callback receives only event codes, so it reads that context back on TAB_SHOWN and
 * TAB_HIDDEN to record a start time, track usage and post progress.
 */
package app.customtabs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.graphics.drawable.toBitmap
import androidx.core.net.toUri
import app.feed.item.PostItem
import com.flipboard.customTabs.CustomTabsData
import util.RxUtils
import helpers.TabTracker
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.ActionInfo
import flipboard.gui.section.ItemFlags
import flipboard.gui.section.SectionActionRouter
import flipboard.gui.section.SectionItemView
import flipboard.gui.section.FeedItemHolder
import flipboard.gui.section.SectionNavigation
import flipboard.gui.section.SectionProgressEvent
import flipboard.gui.section.SectionState
import flipboard.gui.section.SocialActionType
import flipboard.gui.section.SocialStates
import flipboard.gui.section.ServiceType
import flipboard.history.ViewHistoryHelper
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getAccountServiceName
import flipboard.social.IntentShareActivity
import usage.UsageTracker
import referral.ReferrerHelper
import res.AnimIds
import res.DrawableIds
import app.settings.DisplayModeFragment

object CustomTabsLauncher {
  var packageName: String? = null
    private set
  /**
   * Set only by the connection callback when it connects and cleared when it disconnects. While it
   * is null, no tab can be opened.
   */
  var session: CustomTabsSession? = null
    private set
  private val connection = CustomTabsConnection()
  /**
   * Written only on a TAB_SHOWN whose item resolves, and read on TAB_HIDDEN to work out the time
   * spent.
   */
  private var navigationStartTime: Long? = null

  fun bindCustomTabsService(context: Context) {
    // When no provider package is found, nothing is bound and both packageName and session keep
    // their earlier values.
    CustomTabsClient.getPackageName(context, null)?.let {
      packageName = it

      // The application context is used so the binding does not depend on the lifetime of the
      // activity passed in.
      CustomTabsClient.bindCustomTabsService(context.applicationContext, it, connection)
    }
  }

  fun isCustomTabsAvailable(): Boolean {
    // Requires both a connected session and the user's display-mode setting.
    return session != null && DisplayModeFragment.isCustomTabsEnabled()
  }

  fun openCustomTab(
      activity: FlipboardActivity,
      section: Section,
      item: PostItem<FeedItem>,
      navFrom: String,
      positionInRoundUpCarousel: Int,
      isItemPromoted: Boolean
  ): Boolean {
    // Binding completes asynchronously, so this call still returns false below; a later call can
    // succeed once the callback has set session.
    if (session == null) {
      // Session lost for some reason, reconnect.
      bindCustomTabsService(activity)
    }

    // Can't open tabs - no session
    val localSession = session ?: return false

    // Stored before launch and overwrites any earlier entry, so the navigation callback tracks
    // whichever item was opened last.
    CustomTabsDataStore.setData(
        CustomTabsData(
            sectionId = section.remoteId,
            itemId = item.id.orEmpty(),
            navFrom = navFrom,
            positionInRoundUpCarousel = positionInRoundUpCarousel,
            isItemPromoted = isItemPromoted
        )
    )

    // Social actions
    val states = SocialStates().apply {
      // Falls back to a fixed service id when the item has no account service name.
      selectedStyle = ServiceType.fromServiceId(item.legacyItem.getAccountServiceName() ?: "flipboard")
      val isSpecialSection = section.isSpecial
      // Counts come from the item's commentary, and the like and flip counts depend on whether the
      // section is special.
      item.legacyItem.commentary.run {
        likeState.count = likeCount(isSpecialSection)
        shareState.count = commentCount()
        flipState.count = shareCount(isSpecialSection)
      }
      likeState.flag = item.legacyItem.isLiked()
      // Liking is offered only for likeable items when the current user is not read-only.
      likeState.first = item.legacyItem.isLikeable() && !FlipboardManager.instance.currentUser.isReadOnly
      likeState.second = !isSpecialSection
      flipState.first = item.legacyItem.canShareLink
      flipState.second = !isSpecialSection
      shareState.first = item.legacyItem.canShareUrl()
    }

    // Build the tab with its menu items and actions, then open the item's url.
    with(CustomTabsActions) {
      CustomTabsIntent.Builder(localSession)
          .apply {
            // Tablets keep the provider's default animations.
            if (FlipboardManager.instance.isNotTablet) {
              setStartAnimations(activity, AnimIds.enter, AnimIds.stay)
              setExitAnimations(activity, AnimIds.stay, AnimIds.exit)
            }
          }
          .setShowTitle(true)
          .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
          .setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder()
              .setToolbarColor(Color.BLACK)
              .build())
          .setCloseButtonIcon(RxUtils.tint(RxUtils.loadDrawable(activity, DrawableIds.ic_close), Color.WHITE).toBitmap())
          .addMenuItems(activity, item.legacyItem.service, states.selectedStyle)
          .attachCoreActions(activity, states, createActionHandler(activity, section, item, navFrom))
    }
        .build()
        .apply { intent.putExtra(Intent.EXTRA_REFERRER, ReferrerHelper.referrerFor(item)) }
        .launchUrl(activity, item.openUrl.orEmpty().toUri())

    // true means the launch was requested, not that the page loaded.
    return true
  }

  private fun createActionHandler(
      activity: FlipboardActivity,
      section: Section,
      item: PostItem<FeedItem>,
      navFrom: String
  ): (SocialActionType) -> Unit {
   // A fresh SectionNavigation is built on each action. The lambda keeps the activity, section and
   // item it was created with.
   return { type ->
     val navigation = SectionNavigation(
         flipboardActivity = activity,
         section = section,
         navFrom = navFrom)
     when (type) {
       SocialActionType.LIKE -> SectionActionRouter.toggleLike(navigation, SectionItemView.FeedItemView(item.legacyItem, null))
       SocialActionType.COMMENT -> SectionActionRouter.handleCommentInfo(navigation, ItemFlags.FeedItemFlags(item.legacyItem), true)
       SocialActionType.FLIP -> SectionActionRouter.handleFlipInfo(navigation, ActionInfo.FeedItemInfo(item = item.legacyItem, src = item.legacyItem.topicName))
       SocialActionType.SHARE -> activity.startActivity(IntentShareActivity.createShareIntent(activity, section, item, navFrom))
       // Uses the same flip handler as FLIP but adds the item's label as signInLabel.
       SocialActionType.EXTERNAL_REPOST -> {
         SectionActionRouter.handleFlipInfo(
             navigation, ActionInfo.FeedItemInfo(
             item = item.legacyItem,
             signInLabel = item.label,
             src = item.legacyItem.topicName))
       }
       SocialActionType.MASTODON_BOOST -> SectionActionRouter.showMastodonBoost(navigation, FeedItemHolder(item.legacyItem))
     }
   }
  }

  private class CustomTabsConnection : CustomTabsServiceConnection() {

    override fun onCustomTabsServiceConnected(
        componentName: ComponentName,
        customTabsClient: CustomTabsClient
    ) {
      // Asks the provider to warm up with no flags, so the first tab opens faster.
      customTabsClient.warmup(0L)
      // Each connect replaces the session, and the callback below receives navigation events for
      // tabs launched in it.
      session = customTabsClient.newSession(object : CustomTabsCallback() {
        override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
          when (navigationEvent) {
            CustomTabsCallback.TAB_HIDDEN -> {
              // Track read progress.
              CustomTabsDataStore.getData()?.let { data ->
                FlipboardManager.instance.currentUser.findSection(data.sectionId)?.let { section ->
                  section.findItemByIdOrDefault(data.itemId)?.let { postItem ->
                    val now = SystemClock.elapsedRealtime()
                    // Example: shown at 1,000,000 ms and hidden at 1,045,000 ms gives 45,000. With
                    // no recorded start, or a gap outside 1 ms to under 12 hours (43,200,000 ms),
                    // the result is 0.
                    val readProgressInMs = navigationStartTime?.let { now - it }?.takeIf { it in 1L until 12 * 60 * 60 * 1000L } ?: 0L

                    SectionState.eventBus.post(SectionProgressEvent(section.remoteId, readProgressInMs))
                    // The tab is reported as not read with no page progress; only the elapsed time
                    // varies.
                    UsageTracker.trackTabHidden(
                        feedItem = postItem,
                        section = section,
                        isRead = false,
                        type = 1,
                        pageProgressed = 0,
                        timeSpendOnPage = readProgressInMs,
                        navFrom = data.navFrom,
                        bookmarksTab = null,
                        isBook = false,
                        positionInRoundUpCarousel = data.positionInRoundUpCarousel,
                        isPromoted = data.isItemPromoted)
                  }
                }
              }
              // Called even when the stored data, section or item cannot be found.
              TabTracker.onTabHidden()
            }
            CustomTabsCallback.TAB_SHOWN -> {
              CustomTabsDataStore.getData()?.let { data ->
                FlipboardManager.instance.currentUser.findSection(data.sectionId)?.let { section ->
                  val item = section.findItemByIdOrDefault(data.itemId)
                  if (item != null) {
                    // Set only when the stored item resolves, so a failed lookup keeps the
                    // previous start time.
                    navigationStartTime = SystemClock.elapsedRealtime()
                    UsageTracker.trackTabShown(item, section, data.navFrom, null, null, data.positionInRoundUpCarousel, data.isItemPromoted)
                    ViewHistoryHelper.createAndInsertViewHistoryItem(item)
                  }
                }
              }
              // Like onTabHidden, this runs whether or not the item lookup succeeded.
              TabTracker.onTabShown()
            }
          }
        }
      })
    }

    override fun onServiceDisconnected(componentName: ComponentName) {
      // Clearing the session makes isCustomTabsAvailable false, and the next openCustomTab tries
      // to rebind.
      session = null
    }
  }
}
