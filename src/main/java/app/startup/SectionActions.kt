/*
 * Turns clicks from one section view into navigation, menus and playback for the section passed
 * in. Most methods build a SectionNavigation from the activity, the section and a nav source, then
 * pass it to SectionActionRouter along with a wrapper around the item and its views. The nav
 * source is the constructor's navContext unless the method takes navFrom. openFeedItem and
 * openSectionDetail also write to the shared sectionState before they navigate. showSectionMenu
 * alone uses sectionOverride, which takes precedence over section when it is set.
 */
package app.startup

import android.content.Intent
import android.net.Uri
import android.view.View
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.gui.OverflowMenu
import flipboard.gui.board.showFranchiseOptOutDialog
import flipboard.gui.board.showSectionEditMenu
import flipboard.gui.board.BoardCustomizePresenter
import app.startup.MagazineActions
import flipboard.gui.board.showViewAllMembers
import flipboard.gui.section.ActionInfo
import flipboard.gui.section.AnchoredSectionView
import flipboard.gui.section.ItemFlags
import flipboard.gui.section.ItemNavigator
import flipboard.gui.section.SectionActionRouter
import flipboard.gui.section.SectionItemView
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigation
import flipboard.gui.section.ShareAction
import flipboard.gui.section.SimilarArticleHandler
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.feed.item.AudioItem
import app.feed.item.Item2
import app.feed.item.ItemRef
import app.feed.item.SectionItem
import app.messaging.NoOpConsumer
import app.profile.FollowersView
import res.StringIds

/**
 * Handles view-level click events for a single section view.
 */
class SectionActions(
        private val activity: FlipboardActivity,
        private val sectionOverride: Section?,
        private val section: Section,
        private val onSubsectionClick: ((ValidSectionLink) -> Unit)? = null,
        private val sectionState: SectionStateStore?,
        private val feedItem: FeedItem?,
        private val contentView: View,
        private val onDone: (() -> Unit)?,
        private val navContext: String,
        val listener: SimilarArticleHandler?
) {

    /**
     * Loads more content for this section, with the boolean flag set to true.
     */
    fun refreshSection() {
        FeedUpdater.loadMore(section, true)
    }

    /**
     * Takes the same route as openItem, but the nav source is always the fixed "layout_item" and
     * not navContext.
     */
    fun openLayoutItem(item: FeedItem) {
        SectionActionRouter.handleCommentInfo(
                SectionNavigation(activity, section, "layout_item"),
                ItemFlags.FeedItemFlags(item)
        )
    }

    fun openItem(item: FeedItem) {
        SectionActionRouter.handleCommentInfo(
                SectionNavigation(activity, section, navContext),
                ItemFlags.FeedItemFlags(item)
        )
    }

    fun openLayout() {
        showViewAllMembers(activity, section, "layout")
    }

    /**
     * Opens the section fragment by section.remoteId rather than by the Section object.
     */
    fun openMagazineCover() {
        IntentNavigator.openSectionFragment(activity, section.remoteId, "magazine_cover")
    }

    /**
     * itemView becomes the anchor and the constructor's contentView the target of the flip info.
     */
    fun openStoryboard(item: FeedItem, itemView: View) {
        SectionActionRouter.handleFlipInfo(
                SectionNavigation(activity, section, navContext),
                ActionInfo.FeedItemInfo(item, anchor = itemView, target = contentView)
        )
    }

    /**
     * The nav source comes from the caller, not from navContext.
     */
    fun openSection(navFrom: String) {
        SectionActionRouter.handleFlipInfo(
                SectionNavigation(activity, section, navFrom),
                ActionInfo.SectionInfo(section)
        )
    }

    fun openFeedItem(item: Item2<FeedItem>, itemView: View, navFrom: String) {
        // Counts a view only when sectionState already has an entry for this section; when there
        // is no entry, nothing is counted.
        sectionState?.sectionViews?.get(section)?.let { it.count++ }

        // Any item that is not a SectionItem sets this section's flag to true; section items leave
        // the flag as it is.
        if (item !is SectionItem<*>) {
            (sectionState?.sectionFlags as? MutableMap<Section, Boolean>)?.let { flags ->
                flags[section] = true
            }
        }

        // promoted is true only when the constructor's feedItem is a sponsored storyboard; a null
        // feedItem gives false. fromSeneca is always false from here.
        ItemNavigator.open(
                item = item,
                section = section,
                activity = activity,
                fromSeneca = false,
                view = itemView,
                navFrom = navFrom,
                promoted = feedItem?.isSponsoredStoryboard ?: false
        )

        // Runs after navigation starts and passes the item's body on; nothing happens when
        // listener is null.
        listener?.tryInsertSimilarArticle(item.body)
    }

    fun openItemActions(item: FeedItem, itemView: View) {
        SectionActionRouter.toggleLike(
                SectionNavigation(activity, section, navContext),
                SectionItemView.FeedItemView(item, itemView)
        )
    }

    /**
     * navFrom defaults to navContext, and the launcher is built from the link alone, so this
     * section plays no part.
     */
    fun openSectionLink(link: ValidSectionLink, navFrom: String = navContext) {
        SectionLauncher.Factory.create(link)
                .start(activity, navFrom)
    }

    fun startMuteActivity() {
        val intent = Intent(activity, MuteActivity::class.java)
        // onDone runs once the mute activity returns, whatever its result, because all three
        // callback arguments are ignored.
        activity.startActivityWithCallback(intent, 23423) { _, _, _ ->
            onDone?.invoke()
        }
    }

    fun onMetricSelected(metricType: String) {
        // Picks a destination by metric type, always with the "profile" nav source; any other type
        // does nothing.
        when (metricType) {
            "magazineCount" -> {
                IntentNavigator.openSectionInfo(activity, section, "profile")
            }
            "packageCount" -> {
                // The package and video lists open only when section.userId is non-null; the id is
                // appended to a fixed list section id.
                section.userId?.let { userId ->
                    SectionLauncher.Factory.fromSectionIdWithMap(
                            sectionId = "flipboard/list%2Fpackage%2F$userId"
                    ).start(activity, "profile")
                }
            }
            "videos" -> {
                section.userId?.let { userId ->
                    SectionLauncher.Factory.fromSectionIdWithMap(
                            sectionId = "flipboard/list%2Fvideos%2F$userId"
                    ).start(activity, "profile")
                }
            }
            "favorite" -> {
                // section.userId is passed through even when it is null.
                IntentNavigator.openCuratorLikes(activity, section.userId, "profile")
            }
            "follower" -> {
                val dialog = BottomSheetDialog(activity)
                // Requires a non-null section.userId, because the !! throws otherwise; the
                // followers list then appears in a bottom sheet.
                val followersView = FollowersView(activity, section.userId!!, section.authorName)
                dialog.setContentView(followersView.createView())
                dialog.show()
            }
            else -> {}
        }
    }

    fun optOutOfGroup(groupItem: ItemRef<FeedItem>) {
        val title = groupItem.title
        val optOutSectionLink = groupItem.feedItem.optOutSectionLink
        // Shows the dialog only when both the title and the opt-out link are present; otherwise
        // nothing happens.
        if (title != null && optOutSectionLink != null) {
            showFranchiseOptOutDialog(activity, section, groupItem.feedItem, optOutSectionLink, title)
        }
    }

    fun showItemMenu(
            item: FeedItem,
            overflowButton: View,
            itemView: View,
            collapsed: Boolean,
            selected: Boolean,
            enabled: Boolean
    ) {
        // overflowButton anchors the menu, and collapsed, selected and enabled pass through
        // unchanged.
        SectionActionRouter.handleArticleInfo(
                SectionNavigation(activity, section, navContext),
                AnchoredSectionView.AnchoredFeedItemView(
                        item = item,
                anchorView = overflowButton,
                view = itemView,
                contentView = contentView,
                selected = selected,
                collapsed = collapsed,
                enabled = enabled
                )
        )
    }

    fun toggleAudio(audioItem: AudioItem<FeedItem>) {
        val controller = FlipboardManager.instance.httpClient
        // Works as a toggle: if this item is playing, the player stops; otherwise this item starts
        // playing in this section.
        if (controller.isPlaying(audioItem)) {
            controller.stop()
        } else {
            controller.play(audioItem, section)
        }
    }

    fun showSectionMenu(anchorView: View, navFrom: String) {
        // The first matching branch wins, so the order matters: a section that is both
        // isBoardWithoutRoot and isBoard gets the edit menu, not the customize presenter.
        val effectiveSection = sectionOverride ?: section
        if (effectiveSection.isMagazine) {
            // No menu appears when the current user has no magazine matching the section's
            // magazine target.
            val magazine = FlipboardManager.instance.currentUser.findMagazine(effectiveSection.meta.magazineTarget)
            magazine?.let {
                MagazineActions.showMagazineMenu(activity, effectiveSection, it, UsageEvent.MethodEventData.overflow_menu, navFrom)
            }
        } else if (effectiveSection.isBoardWithoutRoot) {
            showSectionEditMenu(activity, effectiveSection, UsageEvent.MethodEventData.cover, navFrom)
        } else if (effectiveSection.isCoverStories || effectiveSection.isBoard || effectiveSection.isTopic) {
            BoardCustomizePresenter.show(
                    activity = activity,
                section = effectiveSection,
                    navMethod = UsageEvent.MethodEventData.cover,
                    navFrom = navFrom
            )
        } else if (effectiveSection.meta.dynamicFeed) {
            // Dynamic feeds get a menu with a single opt-out entry; the opt-out result goes to a
            // NoOpConsumer, so its emissions are ignored. Sections that match no branch get no
            // menu.
            val menu = OverflowMenu(activity, anchorView)
            menu.addItem(StringIds.opt_out) {
                FavoritesManager.optOut(effectiveSection).subscribe(NoOpConsumer())
            }
            menu.show()
        }
    }

    fun openItemComments(item: FeedItem) {
        // Sends the item as sheet info to handleShareInfo, using navContext.
        SectionActionRouter.handleShareInfo(
                SectionNavigation(activity, section, navContext),
                ShareAction.SheetInfo(item)
        )
    }

    fun openSectionDetail(navFrom: String) {
        (sectionState?.sectionFlags as? MutableMap<Section, Boolean>)?.let { flags ->
            flags[section] = true
        }
        // The section's flag is set before this routing call, and the nav source comes from the
        // caller.
        SectionActionRouter.handleShareInfo(
                SectionNavigation(activity, section, navFrom),
                ShareAction.TabInfo(section)
        )
    }

    fun onSubsectionSelected(subsection: ValidSectionLink) {
        // Does nothing when no subsection callback was passed to the constructor.
        onSubsectionClick?.invoke(subsection)
    }

    fun openUrl(url: String) {
        // Any activity that handles ACTION_VIEW for the parsed Uri may open it; if none does,
        // startActivity throws ActivityNotFoundException.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity.startActivity(intent)
    }
}
