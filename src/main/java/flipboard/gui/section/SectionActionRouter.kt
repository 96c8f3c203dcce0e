/*
 * Turns section and item actions into screens and requests. Flips open a composer dialog, while
 * comments, likes and shares go to the item and social helpers. A boost calls the share API. Most
 * entry points take a SectionNavigation for the activity, section and navFrom, plus a sealed info
 * value, and do nothing for cases they don't handle. createActionHandler bundles these routes for
 * social action buttons.
 */
package flipboard.gui.section

import android.content.Context
import com.flipboard.data.models.ValidSectionLink
import app.zentafen.ZentaFenDialog
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.SocialActions
import app.messaging.NoOpConsumer
import util.RxUtils
import social.ItemActions

object SectionActionRouter {

    @JvmStatic
    fun handleFlipInfo(context: SectionNavigation, info: ActionInfo) {
        when (info) {
            is ActionInfo.FeedItemInfo -> {
                flipItem(
                        activity = context.activity,
                        sourceName = info.sourceName ?: "flipboard",
                        fromSection = context.section,
                        item = info.item)
            }
            is ActionInfo.SectionInfo -> {
                flipSection(context.activity, info.section)
            }
            is ActionInfo.UrlInfo -> {
                flipUrl(context.activity, info.url, context.section)
            }
        }
    }

    @JvmStatic
    fun handleCommentInfo(context: SectionNavigation, info: ItemFlags, touchOverflow: Boolean = false) {
        if (info is ItemFlags.FeedItemFlags && context.section != null) {
            ItemActions.comment(context.activity, context.section, info.item, context.navFrom, info.showLike, info.showComment, touchOverflow)
        }
    }

    @JvmStatic
    fun handleShareInfo(context: SectionNavigation, info: ShareAction) {
        when (info) {
            is ShareAction.SheetInfo -> {
                SocialActions.shareItemWithSheet(context.activity as? FlipboardActivity, info.item, context.section, context.navFrom, info.flags)
            }
            is ShareAction.TabInfo -> {
                (context.activity as? FlipboardActivity)?.let { SocialActions.shareSection(it, info.section, context.navFrom, info.flags) }
            }
        }
    }

    @JvmStatic
    fun handleArticleInfo(context: SectionNavigation, info: AnchoredSectionView) {
        if (info is AnchoredSectionView.AnchoredFeedItemView) {
            val fromSection = context.section
            if (fromSection != null) {
                FeedItemOverflowMenu.showItemOverflowMenu(
                    context.activity,
                    info.anchorView, info.item, fromSection, info.view, info.contentView, info.style, info.collapsed, info.selected, info.enabled, context.compact, context.animated
                )
            }
        }
    }

    /**
     * The parameter order differs from SectionActionHandler's constructor, which takes comment
     * info before like info. The arguments are passed in the constructor's order.
     */
    fun createActionHandler(provideContext: () -> SectionNavigation,
                            provideLikeInfo: () -> SectionItemView,
                            provideCommentInfo: () -> ItemFlags,
                            provideFlipInfo: () -> ActionInfo,
                            provideShareInfo: () -> ShareAction,
                            provideExternalRepostInfo: () -> ActionInfo,
                            provideMastodonBoostInfo: () -> FeedItemHolder): (SocialActionType, Boolean) -> Unit {
        return SectionActionHandler(
                provideContext,
                provideCommentInfo,
                provideLikeInfo,
                provideFlipInfo,
                provideShareInfo,
                provideExternalRepostInfo,
                provideMastodonBoostInfo
            )
    }

    /**
     * Shares the attributed original when the item carries one, otherwise the item itself. The
     * request runs on the IO scheduler, and each result is handled on the main thread, where the
     * alert is shown. The emitted values are otherwise discarded.
     */
    fun showMastodonBoost(context: SectionNavigation, info: FeedItemHolder) {
        val source = (info.item.flipAttributionItem ?: info.item)
        RxUtils.observeOnMain(RxUtils.subscribeOnIo(FlipboardManager.instance.flapClient.api.share(source.socialActivityId)))
                .doOnNext { showShareAlert(info, context) }
                .subscribe(NoOpConsumer())
    }

    private fun showShareAlert(info: FeedItemHolder, context: SectionNavigation) {
        // No toast is shown when the item's service has no past-tense alert title.
        val service = FlipboardManager.instance.getConfigService(info.item.service)
        val shareAlertTitle = service.pastTenseShareAlertTitle()
        if (shareAlertTitle != null) {
            context.activity.toastHelper.showMessage(shareAlertTitle)
        }
    }

    fun openSectionLink(context: Context, link: ValidSectionLink, navFrom: String) {
        SectionLauncher.Factory.create(link).open(context, navFrom)
    }

    /**
     * Like handleCommentInfo, this acts only for feed item flags when a section is known.
     */
    fun openComments(context: SectionNavigation, info: ItemFlags) {
        if (info is ItemFlags.FeedItemFlags && context.section != null) {
            ItemActions.openComments(context.activity, context.section, info.item, context.navFrom, info.showComment)
        }
    }

    fun openCommentEditor(context: SectionNavigation, info: ItemFlags) {
        if (info is ItemFlags.FeedItemFlags && context.section != null) {
            ItemActions.openCommentEditor(context.activity, context.section, info.item, context.navFrom, info.showComment)
        }
    }

    /**
     * Needs a feed item, a section and a FlipboardActivity; if any is missing, nothing happens.
     */
    fun toggleLike(context: SectionNavigation, info: SectionItemView) {
        if (info is SectionItemView.FeedItemView && context.section != null) {
            (context.activity as? FlipboardActivity)?.let { SocialActions.toggleLike(info.item, it, context.section, context.navFrom) }
        }
    }

    /** Opens the flip composer for an item, prefilled with its link, title and attribution. */
    private fun flipItem(activity: FlipboardActivity, sourceName: String, fromSection: Section?, item: FeedItem) {
        // The source name becomes the target service id. The originating section's remote id is
        // passed only when a section is known.
        ZentaFenDialog.createWithArguments(
            referenceLink = item.sourceURL,
            listener = null,
            targetServiceId = sourceName,
            itemTitle = item.title,
            fromSectionId = fromSection?.remoteId,
            itemSocialId = item.socialActivityId,
            itemService = item.service
        ).show(activity.supportFragmentManager, "flip")
    }

    private fun flipSection(activity: FlipboardActivity, section: Section) {
        // A section flip has no reference link, only the section's title and remote id.
        ZentaFenDialog.createWithArguments(null, null, "flipboard", itemTitle = section.title, fromSectionId = section.remoteId)
            .show(activity.supportFragmentManager, "flip")
    }

    private fun flipUrl(activity: FlipboardActivity, url: String, fromSection: Section?) {
        // A URL flip has no title; the URL itself serves as the reference link.
        ZentaFenDialog.createWithArguments(url, null, "flipboard", fromSectionId = fromSection?.remoteId)
            .show(activity.supportFragmentManager, "flip")
    }
}
