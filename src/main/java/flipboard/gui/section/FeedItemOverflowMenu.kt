/*
 * Builds and shows the action sheets for a feed item: the overflow menu, the report menu with its
 * off-topic and flagging follow-ups, and the show-less ("less like this") menu with its section,
 * board, topic and mute rows. Some rows act as soon as they are tapped, such as like, share,
 * bookmark or a one-tap mute, and fire their API calls on the IO scheduler without reading the
 * result. Other rows only record choices into sets and Ref holders that the sheet's confirm
 * listener reads later. The confirm handlers then apply everything at once: unfollows, board
 * updates, negative preferences, domain and author mutes, and item actions sent on the current
 * user's itemActions stream, which subscribeToUserUpdates turns into a snackbar. Usage events are
 * submitted when the overflow, report and show-less menus open, when a choice is applied and when
 * a sheet is cancelled, through submitShowLessUsage and submitReportUsage.
 */
package flipboard.gui.section

import android.content.DialogInterface
import android.view.View
import android.widget.TextView

import com.flipboard.data.models.ValidSectionLink

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Note
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageSaver
import flipboard.util.SocialActions

import kotlin.jvm.internal.Ref

import res.ColorIds
import res.ColorRes2
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds
import app.messaging.NoOpConsumer
import util.RxUtils
import dk.StringFormatter
import dk.StringUtils
import app.startup.ActionSheet
import app.startup.canSaveImage
import app.startup.linkify
import app.startup.prefixWithColoredHash
import app.messaging.ObservableBinder
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.BaseActivity
import flipboard.model.BoardsResponse
import usage.UsageTracker

/**
 * Holds no state of its own. Each menu keeps its selections in local sets and Ref holders captured
 * by its sheet's listeners, so two sheets shown one after the other never share choices.
 */
object FeedItemOverflowMenu {
    /**
     * A topic's remote id and title, copied from one of the item's related topics. The title
     * labels the off-topic row and is joined into the usage target id, and the remote id is sent
     * when the topic is flagged. As a plain class it compares by identity, which is enough for
     * showTopicMenu's set because every tap on a row toggles the same instance.
     */
    class TopicLink(val remoteId: String, val title: String)

    /**
     * Picks the author link in one of two ways. When the item has a service plus a username or
     * user id, a link is built from the item's own author fields; otherwise the item's
     * authorSectionLink is used. With no link at all, nothing is muted and no usage is logged.
     * With a link, the author is muted for the current user, unfollowed if followed, and a
     * mute_profile show_less event is submitted.
     */
    private fun muteAuthor(feedItem: FeedItem, section: Section, navFrom: String?) {
        var authorSectionLink: FeedSectionLink?
        if (feedItem.service != null && (feedItem.authorUsername != null || feedItem.userid != null)) {
            // A new link is built here so the mute names the item's author fields as they are,
            // rather than whatever the item's stored authorSectionLink holds.
            authorSectionLink = FeedSectionLink()
            authorSectionLink.userID = feedItem.userid
            authorSectionLink.username = feedItem.authorUsername
            authorSectionLink.title = feedItem.authorDisplayName
            authorSectionLink.service = feedItem.service
        } else {
            authorSectionLink = feedItem.authorSectionLink
        }
        if (authorSectionLink != null) {
            FlipboardManager.instance.currentUser.muteAuthor(authorSectionLink)
            // Only a user id can be turned into a section remote id, so an author known by
            // username alone is muted but never looked up or unfollowed.
            if (authorSectionLink.userID != null) {
                val authorSection = FlipboardManager.instance.currentUser.findSection(Section.remoteIdForUser(authorSectionLink.userID))
                if (authorSection != null && authorSection.isFollowing()) {
                    FlipboardManager.instance.currentUser.unfollowSection(authorSection, true, navFrom, null, null)
                }
            }
            // Logged as a success only after a link was found and the mute was requested; navFrom
            // is passed through unchanged so callers can tell the overflow root from a confirmed
            // sheet.
            submitShowLessUsage(feedItem, section, true, UsageEvent.MethodEventData.mute_profile.name, null, navFrom)
        }
    }

    /**
     * Rows are added in a fixed order: reason header, service rows, like, less like this and mute,
     * pin, share, flip, view on web, copy link, save image, report, and finally remove and edit.
     * Each row appears only when its own condition holds, except view on web, copy link and
     * report, which are added every time. The sheet is shown once all rows are in place.
     */
    @JvmStatic
    fun showItemOverflowMenu(
        activity: FlipboardActivity,
        anchor: View,
        item: FeedItem,
        section: Section,
        currentMagazineVersions: View?,
        magazineActionBarView: View?,
        magazineHeaderHeight: Int,
        showLikeOption: Boolean,
        showShareOption: Boolean,
        showFlipOption: Boolean,
        standAlone: Boolean,
        isAd: Boolean
    ) {
        // The tap on the overflow is logged before the sheet is built, so it is recorded even when
        // the user closes the sheet without choosing a row.
        UsageTracker.create(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.tap_item_overflow,
            section,
            item,
            null
        ).submit()
        val builder = ActionSheet.create(activity)
        // Computed once and reused: it heads this sheet and is passed as the header of the
        // show-less sheet when "less like this" is tapped.
        val reasonText = buildReasonText(activity, item, section, "layout_overflow")
        reasonText?.let { builder.addHeader(it) }
        // Service rows need both a third-party item and an account for the item's service; if the
        // config has no display name for that service, no service rows are added.
        if (item.isFromThirdPartyService() && FlipboardManager.instance.currentUser.hasAccount(item.service)) {
            val service = FlipboardManager.instance.getConfigService(item.service)
            service?.displayName()?.let { displayName ->
                val attributionItem = item.flipAttributionItem ?: item
                val actionIcon = FlipboardManager.instance.getServiceIconUrl(attributionItem.service)
                // Only Pixelfed and Mastodon items get the comment row, which routes to the
                // section's comment handling with the item's flags.
                if (item.isFromPixelfed() || item.isFromMastodon()) {
                    builder.addAction(
                        activity.getString(StringIds.comment_on_service_format, displayName),
                        icon = RxUtils.getDrawableCompat(activity, DrawableIds.ic_comment),
                        subtext = actionIcon
                    ) {
                        SectionActionRouter.handleCommentInfo(
                            SectionNavigation(activity, section, "layout_overflow"),
                            ItemFlags.FeedItemFlags(item)
                        )
                    }
                }
                if (item.isFromPixelfed() || item.isFromMastodon()) {
                    // The bookmark state is read once, when the menu is built. The row's label,
                    // its icon and which call its click makes all follow this snapshot, and the
                    // item's flag is flipped in doOnNext only when the call emits, so reopening
                    // the menu shows the new state.
                    val isBookmarked = attributionItem.isBookmarked
                    val bookmarkText = activity.getString(
                        if (isBookmarked) StringIds.remove_bookmark_on_service_format else StringIds.bookmark_on_service_format,
                        displayName
                    )
                    val bookmarkIcon = if (isBookmarked) DrawableIds.ic_bookmark_filled else DrawableIds.ic_bookmark
                    builder.addAction(
                        bookmarkText,
                        icon = RxUtils.getDrawableCompat(activity, bookmarkIcon),
                        subtext = actionIcon
                    ) {
                        if (isBookmarked) {
                            val completable = FlipboardManager.instance.flapClient.api.removeBookmark(
                                attributionItem.socialActivityId,
                                FlipboardManager.instance.currentUser.uid
                            ).doOnNext { attributionItem.isBookmarked = false }
                            // The call runs on the IO scheduler and its outcome is not shown to
                            // the user; if it never emits, isBookmarked stays as it was.
                            RxUtils.subscribeOnIo(completable).subscribe(NoOpConsumer())
                        } else {
                            val completable = FlipboardManager.instance.flapClient.api.addBookmark(
                                attributionItem.socialActivityId,
                                FlipboardManager.instance.currentUser.uid
                            ).doOnNext { attributionItem.isBookmarked = true }
                            RxUtils.subscribeOnIo(completable).subscribe(NoOpConsumer())
                        }
                    }
                }
                // Unlike the local mute in muteAuthor, this row asks the service itself to mute
                // the original item's author. The list sent holds one user id and the item's
                // service, and Bluesky items are included here even though they get no comment or
                // bookmark row.
                if (item.isFromBluesky() || item.isFromPixelfed() || item.isFromMastodon()) {
                    val authorSectionLink = attributionItem.findOriginal().authorSectionLink
                    if (authorSectionLink != null) {
                        builder.addAction(
                            activity.getString(StringIds.mute_author_on_service_format, authorSectionLink.authorDisplayName, displayName),
                            icon = RxUtils.getDrawableCompat(activity, DrawableIds.ic_mute_author),
                            subtext = actionIcon
                        ) {
                            val completable = FlipboardManager.instance.flapClient.api.muteUsers(
                                listOf(authorSectionLink.userID),
                                item.service,
                                null
                            )
                            RxUtils.subscribeOnIo(completable).subscribe(NoOpConsumer())
                        }
                    }
                }
            }
        }
        // Anonymous users never get a like row, even when the caller asks for one and the item is
        // likeable.
        val isActivated = !FlipboardManager.instance.currentUser.isAnonymous()
        if (showLikeOption && item.isLikeable() && isActivated) {
            val selected = item.isLiked()
            val titleRes = if (selected) StringIds.unlike else StringIds.like
            val drawableRes = if (selected) DrawableIds.ic_liked else DrawableIds.ic_like
            val bgRes = if (selected) android.R.color.transparent else 0
            builder.addActionRes(
                titleRes,
                iconRes = drawableRes,
                iconTintRes = bgRes
            ) {
                // The anchor view is passed along with the item so the like toggle can act on the
                // item's view on screen.
                SectionActionRouter.toggleLike(
                    SectionNavigation(activity, section, "layout_overflow"),
                    SectionItemView.FeedItemView(item, anchor)
                )
            }
        }
        // Because && binds tighter than ||, this reads (less-like-this enabled and section
        // personalizes) or canMute, always under the condition that the item is not a flint ad.
        // For example, a mutable item in a section that does not personalize still gets both rows.
        if (item.flintAd == null && (FlipboardManager.instance.isLessLikeThisEnabled() && section.shouldPersonalize() || item.canMute)) {
            builder.addActionRes(
                StringIds.less_like_this,
                iconRes = DrawableIds.ic_less_like_this
            ) { showShowLessMenu(activity, item, section, reasonText, "layout_overflow") }
            // With showMuteIcon true each mute row is a one-tap action, so the callback mutes at
            // once instead of waiting for a confirm; the "layout_overflow_root" nav_from keeps
            // these mutes apart from mutes confirmed in the show-less sheet.
            addMuteOptions(
                activity,
                builder,
                item,
                true
            ) { shouldMuteDomain, shouldMuteAuthor ->
                if (shouldMuteDomain) {
                    submitShowLessUsage(item, section, true, "mute_domain", null, "layout_overflow_root")
                    FlipboardManager.instance.currentUser.muteSourceDomain(item.sourceDomain)
                }
                if (shouldMuteAuthor) {
                    muteAuthor(item, section, "layout_overflow_root")
                }
            }
        }
        // Pin rows require the remote config flag, a magazine section and ownership of that
        // section by the current user; the label and icon follow the item's pinned flag at build
        // time.
        if (ConfigManager.settings.enableVenetiaMagazineAdvancement
            && section.isMagazine()
            && section.isOwnedBy(FlipboardManager.instance.currentUser)
        ) {
            val titleRes = if (item.pinned) StringIds.unpin else StringIds.pin
            val drawableRes = if (item.pinned) DrawableIds.ic_unpin else DrawableIds.ic_pin
            builder.addActionRes(
                titleRes,
                iconRes = drawableRes
            ) {
                // Pinning sends an author update naming the item id, while unpinning sends a
                // profile update without an item id; both report back through the same
                // PinItemCallback, and item.pinned is not changed here.
                val callback = PinItemCallback(item, section, activity)
                if (!item.pinned) {
                    FlipboardManager.instance.currentUser.sendAuthorUpdate(section.meta.magazineTarget, item.id, callback)
                } else {
                    FlipboardManager.instance.currentUser.sendProfileUpdate(section.meta.magazineTarget, callback)
                }
            }
        }
        // Share and flip both need canShareUrl; only the share row dismisses the sheet explicitly
        // after routing.
        if (showShareOption && item.canShareUrl()) {
            builder.addActionRes(
                StringIds.share,
                iconRes = DrawableIds.ic_share
            ) {
                SectionActionRouter.handleShareInfo(
                    SectionNavigation(activity, section, "layout_overflow"),
                    ShareAction.SheetInfo(item)
                )
                builder.dismiss()
            }
        }
        if (showFlipOption && item.canShareUrl()) {
            builder.addActionRes(
                StringIds.flip,
                iconRes = DrawableIds.ic_flip
            ) {
                SectionActionRouter.handleFlipInfo(
                    SectionNavigation(activity, section, "layout_overflow"),
                    ActionInfo.FeedItemInfo(item)
                )
            }
        }
        builder.addActionRes(
            StringIds.view_on_web,
            iconRes = DrawableIds.ic_web
        ) {
            (activity as? FlipboardActivity)?.let { SocialActions.viewOnWeb(it, item) }
            // The view-on-web tap is logged with the item's service as the event's last argument
            // and the overflow nav_from.
            val event = UsageTracker.create(
                UsageEvent.EventCategory.item,
                UsageEvent.EventAction.tap_view_on_web,
                section,
                item,
                item.service
            )
            event.set(UsageEvent.CommonEventData.nav_from, "layout_overflow")
            event.submit()
        }
        builder.addActionRes(
            StringIds.copy_link,
            iconRes = DrawableIds.ic_copy_link
        ) {
            // Copies the item's source URL, not its id, and confirms with a toast.
            StringUtils.copyToClipboard(activity, item.sourceURL)
            activity.toastHelper.showToast(activity.getString(StringIds.link_copied))
        }
        if (item.canSaveImage()) {
            builder.addActionRes(
                StringIds.save_image,
                iconRes = DrawableIds.ic_save
            ) { (activity as? FlipboardActivity)?.let { ImageSaver.saveImage(it, item, section) } }
        }
        builder.addActionRes(
            StringIds.report,
            iconRes = DrawableIds.ic_report
        ) { showReportDialog(activity, item, section, "layout_overflow") }
        // isAuthor means the user owns the section and isItemAuthor that they wrote the item.
        // Removal needs either one plus a magazine target; editing needs section ownership and an
        // item that is not a status.
        val isAuthor = section.isOwnedBy(FlipboardManager.instance.currentUser)
        val isItemAuthor = item.isAuthor(FlipboardManager.instance.currentUser)
        val userMessage = getRemovableItemId(section, item)
        if ((isAuthor || isItemAuthor) && userMessage != null) {
            // The same remove action is labelled for a group or a magazine depending on whether
            // the section is a community.
            val titleRes = if (section.isCommunity()) StringIds.remove_from_group else StringIds.remove_from_magazine
            builder.addActionRes(
                titleRes,
                iconRes = DrawableIds.ic_remove
            ) { (activity as? FlipboardActivity)?.let { SocialActions.removeItem(it, item, section) } }
            if (isAuthor && !item.isStatus) {
                val editTitleRes = StringIds.edit_item
                builder.addActionRes(
                    editTitleRes,
                    iconRes = DrawableIds.ic_edit
                ) {
                    SocialActions.editItem(
                        activity,
                        item,
                        section,
                        UsageEvent.MethodEventData.overflow_menu,
                        "layout_overflow"
                    )
                }
            }
        }
        builder.show()
    }

    /**
     * Opens the flag dialog for one report category. optionsTitle falls back to usageType as the
     * dialog title. Its two buttons both log a report event with usageType as target_id, with
     * success 1 for the report button and 0 for the negative button.
     */
    internal fun showItemOptions(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section,
        navFrom: String,
        optionsTitle: String?,
        usageType: String,
        showIndicatorButton: Boolean = true
    ) {
        val reportClickHandler = View.OnClickListener { view ->
            onReportClicked(item, section, usageType, navFrom, view)
        }
        val reportNegativeClickHandler = View.OnClickListener { view ->
            onReportNegativeClicked(item, section, usageType, navFrom, view)
        }
        (activity as? FlipboardActivity)?.let {
            SocialActions.Flagging.showFlagDialog(it, section, item, optionsTitle ?: usageType, showIndicatorButton, reportClickHandler, reportNegativeClickHandler)
        }
    }

    private fun onReportClicked(feedItem: FeedItem, section: Section, usageType: String, navFrom: String, view: View?) {
        submitReportUsage(feedItem, section, true, usageType, navFrom)
    }

    private fun onReportNegativeClicked(feedItem: FeedItem, section: Section, usageType: String, navFrom: String, view: View?) {
        submitReportUsage(feedItem, section, false, usageType, navFrom)
    }

    /**
     * Every report event goes through here. target_id may be null, as it is when a report sheet is
     * cancelled, and success is stored as 1 or 0.
     */
    internal fun submitReportUsage(item: FeedItem, section: Section, success: Boolean, targetId: String?, navFrom: String?) {
        val report = UsageTracker.create(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.report,
            section,
            item,
            null
        )
        report.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        report.set(UsageEvent.CommonEventData.nav_from, navFrom)
        report.set(UsageEvent.CommonEventData.target_id, targetId)
        report.submit()
    }

    /**
     * A two-row sheet whose rows open the flag dialog for nudity or violence; cancelling it logs
     * an unsuccessful report with no target.
     */
    internal fun showReportOptions(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String) {
        val builder = ActionSheet.create(activity)
        builder.addActionRes(
            StringIds.report_nudity,
            onActionClickListener = { showItemOptions(activity, item, section, navFrom, "nudity", "nudity") }
        )
        builder.addActionRes(
            StringIds.report_violence,
            onActionClickListener = { showItemOptions(activity, item, section, navFrom, "violence", "violence") }
        )
        builder.setOnCancelListener { di -> onReportCancelled(item, section, navFrom, di) }
        builder.show()
    }

    private fun onReportCancelled(feedItem: FeedItem, section: Section, navFrom: String, di: DialogInterface) {
        submitReportUsage(feedItem, section, false, null, navFrom)
    }

    /**
     * Reads the Ref flags that the mute row's callback wrote. Each callback sets one flag from the
     * row's state and the other to false, so at most one of the two is true here. A domain mute is
     * logged and then applied, while muteAuthor does its own logging. The sheet is dismissed even
     * when neither flag is set.
     */
    private fun onLessLikeThisMuteConfirmed(
        isMuteDomain: Ref.BooleanRef,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        isMuteAuthor: Ref.BooleanRef,
        sheet: ActionSheet,
        view: View
    ) {
        if (isMuteDomain.element) {
            submitShowLessUsage(feedItem, section, true, "mute_domain", null, navFrom)
            FlipboardManager.instance.currentUser.muteSourceDomain(feedItem.sourceDomain)
        }
        if (isMuteAuthor.element) {
            muteAuthor(feedItem, section, navFrom)
        }
        sheet.dismiss()
    }

    /**
     * Cancelling the show-less sheet logs a show_less event with success 0 and the method
     * "show_less".
     */
    private fun onShowLessCancelled(feedItem: FeedItem, section: Section, navFrom: String, di: DialogInterface) {
        submitShowLessUsage(feedItem, section, false, "show_less", null, navFrom)
    }

    /**
     * A linked set keeps topics in the order they were tapped, so the titles joined on confirm
     * follow that order. Rows keep the sheet open on click, which lets several topics be picked
     * before confirming.
     */
    internal fun showTopicMenu(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String, relatedTopics: List<TopicLink>) {
        val selectedTopics: MutableSet<TopicLink> = linkedSetOf()
        val builder = ActionSheet.create(activity)
        builder.addHeaderRes(StringIds.off_topic_title)
        for (topic in relatedTopics) {
            val topicName = StringFormatter.format(activity.resources.getString(StringIds.off_topic_format, topic.title))
            builder.addAction(
                topicName,
                dismissSheetOnClick = false,
                onActionClickListener = { holder ->
                    // Each tap adds or removes the topic, and the row's check mark follows.
                    if (!selectedTopics.remove(topic)) selectedTopics.add(topic)
                    holder.selectedIconView.visibility = if (topic in selectedTopics) View.VISIBLE else View.GONE
                }
            )
        }
        builder.setConfirmListener { view -> onTopicsConfirmed(selectedTopics, item, section, navFrom, builder, view) }
        builder.show()
    }

    private fun onTopicsConfirmed(
        selectedTopics: Set<TopicLink>,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        sheet: ActionSheet,
        view: View
    ) {
        // Example: picking "Sports" and then "Music" gives the target id "Sports,Music" with
        // success 1, two flag calls and a single OFF_TOPIC item action. With nothing picked,
        // success is 0, no calls are made, no action is sent, and the sheet still closes.
        val topicString = selectedTopics.map { it.title }.joinToString(",")
        submitShowLessUsage(feedItem, section, selectedTopics.isNotEmpty(), "off_topic", topicString, navFrom)
        for (topic in selectedTopics) {
            // Posts in community sections are flagged with the type "reportGroupPost" and all
            // others with "offtopic"; the topic's remote id goes in the second argument.
            val actionType = if (section.isCommunity()) "reportGroupPost" else "offtopic"
            val completable = FlipboardManager.instance.flapClient.api.flagItemWithType(
                feedItem.socialActivityId,
                topic.remoteId,
                feedItem.sourceURL,
                actionType
            )
            RxUtils.subscribeOnIo(completable).subscribe(NoOpConsumer())
        }
        if (selectedTopics.isNotEmpty()) {
            FlipboardManager.instance.currentUser.itemActions.send(UserSession.ItemActionEvent(UserSession.ItemAction.OFF_TOPIC, feedItem))
        }
        sheet.dismiss()
    }

    /**
     * Installed as the report dialog's cancel listener, so closing it logs an unsuccessful report
     * with no target id.
     */
    private fun onTopicsDismissed(feedItem: FeedItem, section: Section, navFrom: String, di: DialogInterface) {
        submitReportUsage(feedItem, section, false, null, navFrom)
    }

    /**
     * The button's own selected state holds the mute choice; the label switches between mute and
     * muted, and the handler, if any, receives the new state.
     */
    private fun onMuteToggled(
        muteButton: TextView,
        activity: FlipboardActivity,
        clickHandler: ((Boolean) -> Unit)?,
        view: View
    ) {
        muteButton.isSelected = !muteButton.isSelected
        val letterId = if (muteButton.isSelected) StringIds.muted else StringIds.mute
        muteButton.text = activity.getString(letterId)
        clickHandler?.invoke(muteButton.isSelected)
    }

    /**
     * Inflates one row with a name, an action toggle and an optional mute toggle. The mute toggle
     * is shown only when boards are enabled and the caller asks for it. Each toggle keeps its
     * state in a view's selected flag and passes the new state to its callback, so callers keep
     * their sets in step by adding on true and removing on false.
     */
    internal fun createTopicRow(
        activity: FlipboardActivity,
        sheet: ActionSheet,
        sequence: CharSequence,
        actionTextRes: Int,
        selectedActionTextRes: Int,
        showMuteOption: Boolean = false,
        actionButtonClicked: (Boolean) -> Unit,
        muteButtonClicked: ((Boolean) -> Unit)? = null
    ): View {
        val view = sheet.inflateView(LayoutIds.disinterest_topic_row)
        val topicNameTextView: TextView = view.findViewById(ViewIds.topic_name)
        topicNameTextView.text = sequence
        val muteTopicTextView: TextView = view.findViewById(ViewIds.disinterest_topic_mute)
        if (FlipboardManager.instance.isBoardsEnabled() && showMuteOption) {
            muteTopicTextView.setOnClickListener { onMuteToggled(muteTopicTextView, activity, muteButtonClicked, it) }
            muteTopicTextView.visibility = View.VISIBLE
        } else {
            muteTopicTextView.visibility = View.GONE
        }
        val actionButton: TextView = view.findViewById(ViewIds.topic_select)
        actionButton.setText(actionTextRes)
        actionButton.setOnClickListener { onTopicSelectToggled(view, topicNameTextView, activity, actionButton, selectedActionTextRes, actionTextRes, actionButtonClicked, it) }
        return view
    }

    /**
     * The row view's selected flag holds the action choice; the name turns to the selected colour
     * or back to the theme's primary text colour, and the button text swaps between the two given
     * strings.
     */
    private fun onTopicSelectToggled(
        customView: View,
        nameTextView: TextView,
        activity: FlipboardActivity,
        actionButton: TextView,
        selectedTextRes: Int,
        unselectedTextRes: Int,
        actionButtonClicked: (Boolean) -> Unit,
        view: View
    ) {
        customView.isSelected = !customView.isSelected
        val isSelected = customView.isSelected
        nameTextView.setTextColor(
            if (isSelected) RxUtils.getColorCompat(activity, ColorIds.topic_selected)
            else RxUtils.getThemeColor(activity, ColorRes2.text_primary)
        )
        actionButton.text = activity.resources.getString(if (isSelected) selectedTextRes else unselectedTextRes)
        actionButtonClicked.invoke(isSelected)
    }

    // Offers muting the item's domain when it can be muted, otherwise muting its author.
    private fun addMuteOptions(
        activity: FlipboardActivity,
        sheet: ActionSheet,
        item: FeedItem,
        showMuteIcon: Boolean,
        p: (Boolean, Boolean) -> Unit
    ) {
        // A domain that can be muted takes priority, and the author is offered only otherwise.
        // With showMuteIcon true the row is a one-tap action that reports true once. Without it,
        // the row is a toggle whose callback reports its current state, so deselecting it clears
        // the choice again.
        if (item.canMute) {
            val muteDomainName = StringFormatter.format(activity.getString(StringIds.mute_format, item.sourceDomain))
            if (showMuteIcon) {
                sheet.addAction(
                    muteDomainName,
                    icon = RxUtils.getDrawableCompat(activity, DrawableIds.ic_mute)
                ) { p(true, false) }
            } else {
                sheet.addCustomView(createTopicRow(activity, sheet, muteDomainName, StringIds.mute, StringIds.muted,
                    actionButtonClicked = { selected -> p(selected, false) }
                ))
            }
        } else {
            val authorSectionLink = item.authorSectionLink
            val name: String?
            val shouldShowMuteAuthor: Boolean
            // The item's own author fields are used only when it has a display name, a service,
            // and a username or user id. Otherwise the item's author link must supply all three
            // itself, and with no link no author row is shown.
            if (item.authorDisplayName == null || item.service == null || item.authorUsername == null && item.userid == null) {
                if (authorSectionLink != null) {
                    name = authorSectionLink.authorDisplayName
                    shouldShowMuteAuthor = name != null && authorSectionLink.service != null &&
                        (authorSectionLink.authorUsername != null || authorSectionLink.userID != null)
                } else {
                    name = null
                    shouldShowMuteAuthor = false
                }
            } else {
                name = item.authorDisplayName
                shouldShowMuteAuthor = true
            }
            if (shouldShowMuteAuthor) {
                // name is never null here, because each branch that sets shouldShowMuteAuthor to
                // true also has a non-null name.
                val muteAuthorName = activity.getString(StringIds.mute_format, name)
                if (showMuteIcon) {
                    sheet.addAction(
                        muteAuthorName,
                        icon = RxUtils.getDrawableCompat(activity, DrawableIds.ic_mute)
                    ) { p(false, true) }
                } else {
                    sheet.addCustomView(createTopicRow(activity, sheet, muteAuthorName, StringIds.mute, StringIds.muted,
                        actionButtonClicked = { selected -> p(false, selected) }
                    ))
                }
            }
        }
    }

    /**
     * Only a link whose remote id matches one of the current user's sections gets a row, and
     * topics get a coloured hash prefix. Selecting the row adds the user's Section to
     * followedSections, which is unfollowed on confirm.
     */
    internal fun addSectionOption(activity: FlipboardActivity, sheet: ActionSheet, followedSections: MutableSet<Section>, link: FeedSectionLink) {
        val allSections = FlipboardManager.instance.currentUser.sections
        val section = allSections.find { it.remoteId == link.remoteid }
        if (section != null) {
            var displayName: CharSequence = link.title
            if (section.isTopic()) {
                displayName = displayName.prefixWithColoredHash()
            }
            sheet.addCustomView(createTopicRow(activity, sheet, displayName, StringIds.unfollow, StringIds.unfollowed,
                actionButtonClicked = { selected -> if (selected) followedSections.add(section) else followedSections.remove(section) }
            ))
        }
    }

    private fun addRelatedTopicOptions(
        activity: FlipboardActivity,
        sheet: ActionSheet,
        item: FeedItem,
        selectedTopics: MutableSet<FeedSectionLink>,
        topicsToMute: MutableSet<FeedSectionLink>,
        subsections: List<FeedSectionLink>,
        showMuteOption: Boolean
    ) {
        // Related topics already listed among the subsections are skipped, so no topic is offered
        // twice. Example: subsections [t1] and related [t1, t2] give one row, for t2.
        val relatedTopics = item.relatedTopics
        val uniqueTopics = ArrayList<FeedSectionLink>()
        for (topic in relatedTopics) {
            if (subsections.find { it.remoteid == topic.remoteid } == null) {
                uniqueTopics.add(topic)
            }
        }
        for (topic in uniqueTopics) {
            val displayName = topic.title.prefixWithColoredHash()
            // Each row feeds two sets: its action toggle adds or removes the topic in
            // selectedTopics, and its mute toggle, if shown, does the same in topicsToMute.
            sheet.addCustomView(createTopicRow(activity, sheet, displayName, StringIds.less_about_topic, StringIds.less_about_topic_selected,
                showMuteOption,
                { selected -> if (selected) selectedTopics.add(topic) else selectedTopics.remove(topic) },
                { selected -> if (selected) topicsToMute.add(topic) else topicsToMute.remove(topic) }
            ))
        }
    }

    /**
     * Applies everything the show-less sheet collected, in this order: board exclusions,
     * unfollows, topic negative preferences, the show_less event, domain and author mutes, then
     * the item URL's negative preference and a DISINTEREST item action. The last two steps run
     * even when nothing was selected.
     */
    private fun applyLessLikeThisConfirmed(
        matchedBoardId: Ref.ObjectRef<String?>,
        boardVersion: Ref.IntRef,
        selectedSubsections: Set<FeedSectionLink>,
        topicsToMute: Set<FeedSectionLink>,
        followedSections: Set<Section>,
        selectedTopics: Set<FeedSectionLink>,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        isMuteDomain: Ref.BooleanRef,
        isMuteAuthor: Ref.BooleanRef,
        sheet: ActionSheet,
        view: View
    ) {
        val boardId = matchedBoardId.element
        // The board update needs a known version, since -1 is the value set before any board
        // loads, and a matched board id. It is also skipped when there are neither subsections to
        // exclude nor topics to mute.
        if (boardVersion.element != -1 && boardId != null) {
            val subsectionIds = selectedSubsections.map { it.remoteid }
            val topicIds = topicsToMute.map { it.remoteid }
            if (subsectionIds.isNotEmpty() || topicIds.isNotEmpty()) {
                RxUtils.subscribeOnIo(FlipboardManager.instance.flapClient.api.updateBoard(boardId, subsectionIds, topicIds, boardVersion.element))
                    .subscribe(NoOpConsumer())
            }
        }
        for (sectionToUnfollow in followedSections) {
            FlipboardManager.instance.currentUser.unfollowSection(sectionToUnfollow, true, navFrom, sectionToUnfollow.adMetrics?.unfollow, null)
        }
        for (topic in selectedTopics) {
            // One negative preference per selected topic, stamped with the current time and scoped
            // to the current section's remote id.
            RxUtils.subscribeOnIo(FlipboardManager.instance.flapClient.api.updateNegativePreference("topic", topic.remoteid, section.remoteId, System.currentTimeMillis(), false))
                .subscribe(NoOpConsumer())
        }
        val topicString = selectedTopics.joinToString(",")
        submitShowLessUsage(feedItem, section, selectedTopics.isNotEmpty(), "not_interesting", topicString, navFrom)
        if (isMuteDomain.element) {
            submitShowLessUsage(feedItem, section, true, "mute_domain", null, navFrom)
            FlipboardManager.instance.currentUser.muteSourceDomain(feedItem.sourceDomain)
        }
        if (isMuteAuthor.element) {
            muteAuthor(feedItem, section, navFrom)
        }
        // The item's own URL is always marked as a negative preference, whatever else was chosen
        // in the sheet.
        FlipboardManager.instance.flapClient.api.updateNegativePreference("url", feedItem.sourceURL, section.remoteId, System.currentTimeMillis(), false)
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).subscribe(NoOpConsumer())
        FlipboardManager.instance.currentUser.itemActions.send(UserSession.ItemActionEvent(UserSession.ItemAction.DISINTEREST, feedItem))
        sheet.dismiss()
    }

    /**
     * Adds rows in a fixed order: followed sections, then related topics not among them, then the
     * mute row, whose callback stores its choice in the two Ref flags for the confirm step.
     */
    internal fun addTopicAndMuteOptions(
        subsections: List<FeedSectionLink>,
        activity: FlipboardActivity,
        sheet: ActionSheet,
        item: FeedItem,
        selectedTopics: MutableSet<FeedSectionLink>,
        topicsToMute: MutableSet<FeedSectionLink>,
        followedSections: MutableSet<Section>,
        isMuteDomain: Ref.BooleanRef,
        isMuteAuthor: Ref.BooleanRef,
        showMuteOption: Boolean
    ) {
        for (link in subsections) {
            addSectionOption(activity, sheet, followedSections, link)
        }
        addRelatedTopicOptions(activity, sheet, item, selectedTopics, topicsToMute, subsections, showMuteOption)
        addMuteOptions(activity, sheet, item, false) { muteDomain, muteAuthor ->
            isMuteDomain.element = muteDomain
            isMuteAuthor.element = muteAuthor
        }
    }

    /**
     * Collects choices into sets and Ref holders shared by the rows and the confirm listener. Rows
     * arrive in one of three ways: after loading the user's boards when the reason names both a
     * topic and a board, after loading the section's board when boards are enabled, or right away
     * otherwise.
     */
    private fun showLessLikeThisMenu(sheet: ActionSheet, activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String) {
        val selectedSubsections: MutableSet<FeedSectionLink> = linkedSetOf()
        val topicsToMute: MutableSet<FeedSectionLink> = linkedSetOf()
        val followedSections: MutableSet<Section> = linkedSetOf()
        val selectedTopics: MutableSet<FeedSectionLink> = linkedSetOf()
        val isMuteAuthor = Ref.BooleanRef()
        val isMuteDomain = Ref.BooleanRef()
        val boardVersion = Ref.IntRef()
        // -1 means no board version is known yet; applyLessLikeThisConfirmed skips the board
        // update while it stays -1.
        boardVersion.element = -1
        val reason = item.reason
        val sectionLinks = reason?.sectionLinks
        // Splits the reason's links: whether any link is a topic, the first link that is a board,
        // and every link that is not a board, which becomes a row.
        val isSectionTopic = sectionLinks?.any { it.feedType == "topic" } == true
        val boardSection = sectionLinks?.firstOrNull { it.feedType == "board" }
        val otherSections = sectionLinks?.filter { it.feedType != "board" } ?: emptyList()
        val matchedBoardId = Ref.ObjectRef<String?>()
        // When the reason names both a topic and a board, the user's boards are loaded and
        // onUserBoardsLoaded adds the section rows. The topic and mute rows are added in
        // doFinally, so they come after the board rows and still appear if the load fails. Topic
        // mute toggles are offered only when a board matched.
        if (boardSection != null && isSectionTopic) {
            sheet.setProgressVisible(true)
            val boardsResponse = RxUtils.observeOnMain(RxUtils.subscribeOnIo(
                FlipboardManager.instance.flapClient.api.boards
            )).doOnNext { response ->
                onUserBoardsLoaded(response, sheet, boardVersion, matchedBoardId, otherSections, boardSection, activity, followedSections, selectedSubsections)
            }.observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            val displayedResponse = boardsResponse.doFinally {
                sheet.setProgressVisible(false)
                addRelatedTopicOptions(
                    activity,
                    sheet,
                    item,
                    selectedTopics,
                    topicsToMute,
                    otherSections,
                    boardVersion.element != -1 && matchedBoardId.element != null
                )
                addMuteOptions(activity, sheet, item, false) { muteDomain, muteAuthor ->
                    isMuteDomain.element = muteDomain
                    isMuteAuthor.element = muteAuthor
                }
            }
            // The subscription is not kept; it runs once and completes with the request.
            displayedResponse.subscribe(NoOpConsumer())
        } else if (FlipboardManager.instance.isBoardsEnabled()) {
            sheet.setProgressVisible(true)
            // Loads the section's own board; rows are added only once the response is delivered,
            // with topic mute toggles when a board came back.
            val sectionFlipboardRequest = FlipboardManager.instance.flapClient.api.getBoardsByIds(section.boardId)
            RxUtils.observeOnMain(RxUtils.subscribeOnIo(sectionFlipboardRequest))
                .doOnNext { response ->
                    // The section's own board: its id and version let confirm exclude topics from it.
                    val board = response.results?.firstOrNull()
                    if (board != null) {
                        matchedBoardId.element = board.boardId
                        boardVersion.element = board.version
                    }
                    addTopicAndMuteOptions(otherSections, activity, sheet, item, selectedTopics, topicsToMute,
                        followedSections, isMuteDomain, isMuteAuthor, board != null)
                }
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally { sheet.setProgressVisible(false) }
                .subscribe(NoOpConsumer())
        } else {
            // Without boards the rows are added at once, and topics never get a mute toggle.
            addTopicAndMuteOptions(
                otherSections,
                activity,
                sheet,
                item,
                selectedTopics,
                topicsToMute,
                followedSections,
                isMuteDomain,
                isMuteAuthor,
                false
            )
        }
        // The confirm listener is installed before asynchronous rows arrive. It reads the shared
        // state at tap time, so confirming early applies only what has been selected so far and
        // skips the board update while the version is still -1.
        sheet.setConfirmListener { view ->
            applyLessLikeThisConfirmed(
                matchedBoardId,
                boardVersion,
                selectedSubsections,
                topicsToMute,
                followedSections,
                selectedTopics,
                item,
                section,
                navFrom,
                isMuteDomain,
                isMuteAuthor,
                sheet,
                view
            )
        }
    }

    /**
     * Returns null for slot collections, flint ads, or when neither the item nor the section's
     * meta has a reason with text. The item's reason wins over the section's. Section links are
     * converted and invalid ones are dropped; a null list is passed when the reason has none, and
     * each valid link opens its section with navFrom.
     */
    fun buildReasonText(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String): CharSequence? {
        var reasonText: CharSequence? = null
        val inSlotCollection = section.isSlotCollection()
        val isFlintAd = feedItem.flintAd != null
        if (!(inSlotCollection || isFlintAd)) {
            var reason: Note? = feedItem.reason
            if (reason == null) {
                reason = section.meta.reason
            }
            if (reason != null) {
                val text = reason.text
                if (text != null) {
                    var sectionLinks: MutableList<ValidSectionLink>? = null
                    val serverSectionLinks = reason.sectionLinks
                    if (serverSectionLinks != null) {
                        sectionLinks = ArrayList()
                        for (sectionLink in serverSectionLinks) {
                            val validLink = sectionLink.toValidSectionLink()
                            if (validLink != null) {
                                sectionLinks.add(validLink)
                            }
                        }
                    }
                    reasonText = text.linkify(
                        sectionLinks,
                        RxUtils.getThemeColor(activity, ColorRes2.text_primary),
                        typeface = null,
                        clickHandler = { link -> SectionActionRouter.openSectionLink(activity, link, navFrom) }
                    )
                }
            }
        }
        return reasonText
    }

    /**
     * target_id is set only for a non-empty string, so the empty join from an empty selection
     * leaves it out; success is stored as 1 or 0.
     */
    fun submitShowLessUsage(feedItem: FeedItem, section: Section, success: Boolean, method: String, topicIDs: String?, navFrom: String?) {
        val showLess = UsageTracker.create(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.show_less,
            section,
            feedItem,
            null
        )
        showLess.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        showLess.set(UsageEvent.CommonEventData.method, method)
        showLess.set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (!topicIDs.isNullOrEmpty()) {
            showLess.set(UsageEvent.CommonEventData.target_id, topicIDs)
        }
        showLess.submit()
    }

    /**
     * Logs the tap and then builds the sheet, with the optional header. With less-like-this
     * enabled and a personalizing section it shows the full topic menu; otherwise it offers only
     * the mute row with a confirm step. Cancelling in either case logs an unsuccessful show_less
     * event.
     */
    fun showShowLessMenu(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        optionsTitle: CharSequence?,
        navFrom: String
    ) {
        val showLess = UsageTracker.create(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.tap_show_less,
            section,
            feedItem,
            null
        )
        showLess.set(UsageEvent.CommonEventData.nav_from, navFrom)
        showLess.submit()
        val builder = ActionSheet.create(activity)
        optionsTitle?.let { builder.addHeader(it) }
        if (FlipboardManager.instance.isLessLikeThisEnabled() && section.shouldPersonalize()) {
            showLessLikeThisMenu(builder, activity, feedItem, section, navFrom)
        } else {
            val isMuteAuthor = Ref.BooleanRef()
            val isMuteDomain = Ref.BooleanRef()
            addMuteOptions(activity, builder, feedItem, false) { muteDomain, muteAuthor ->
                isMuteDomain.element = muteDomain
                isMuteAuthor.element = muteAuthor
            }
            builder.setConfirmListener { view -> onLessLikeThisMuteConfirmed(isMuteDomain, feedItem, section, navFrom, isMuteAuthor, builder, view) }
        }
        builder.setOnCancelListener { di -> onShowLessCancelled(feedItem, section, navFrom, di) }
        builder.show()
    }

    /** The header of the mute (show less) menu opened from an item's detail view: the item's reason. */
    fun createMuteOptions(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String): CharSequence? =
        buildReasonText(activity, feedItem, section, navFrom)

    /** The mute (show less) menu, as the detail view opens it. */
    fun showItemOptionsFrom(activity: FlipboardActivity, feedItem: FeedItem, section: Section, optionsTitle: CharSequence?, navFrom: String) =
        showShowLessMenu(activity, feedItem, section, optionsTitle, navFrom)

    /** The report menu, as the detail view opens it. */
    fun showReportOptionsFrom(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String) =
        showReportDialog(activity, feedItem, section, navFrom)

    /**
     * Logs the tap and builds the report sheet. The header is left out for slot collections and
     * flint ads, the off-topic row appears only when the item has related topics, and the paywall
     * row only when the item is not already marked as paywalled. Five flag categories always
     * follow, and cancelling logs an unsuccessful report.
     */
    fun showReportDialog(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String) {
        val report = UsageTracker.create(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.tap_report,
            section,
            feedItem,
            null
        )
        report.set(UsageEvent.CommonEventData.nav_from, navFrom)
        report.submit()
        val builder = ActionSheet.create(activity)
        val inSlotCollection = section.isSlotCollection()
        val isFlintAd = feedItem.flintAd != null
        if (!(inSlotCollection || isFlintAd)) {
            builder.addHeaderRes(StringIds.report_title)
        }
        val rawTopics = feedItem.relatedTopics
        // Converted once, so every tap in showTopicMenu toggles the same TopicLink instances in
        // its set.
        val relatedTopics = rawTopics.map { TopicLink(it.remoteid, it.title) }
        if (relatedTopics.isNotEmpty()) {
            builder.addActionRes(
                StringIds.report_off_topic,
                onActionClickListener = { showTopicMenu(activity, feedItem, section, navFrom, relatedTopics) }
            )
        }
        if (!feedItem.paywall) {
            builder.addActionRes(
                StringIds.report_paywall,
                onActionClickListener = { reportPaywall(feedItem, section, navFrom) }
            )
        }
        builder.addActionRes(
            StringIds.report_spam,
            onActionClickListener = { showItemOptions(activity, feedItem, section, navFrom, "spam", "spam") }
        )
        builder.addActionRes(
            StringIds.report_offensive,
            onActionClickListener = { showItemOptions(activity, feedItem, section, navFrom, "offensive", "offensive") }
        )
        builder.addActionRes(
            StringIds.report_misleading,
            onActionClickListener = { showItemOptions(activity, feedItem, section, navFrom, "misleading", "misleading") }
        )
        builder.addActionRes(
            StringIds.report_copyright,
            onActionClickListener = { showItemOptions(activity, feedItem, section, navFrom, "copyright", "copyright") }
        )
        builder.addActionRes(
            StringIds.report_other,
            onActionClickListener = { showItemOptions(activity, feedItem, section, navFrom, "other", "other") }
        )
        builder.setOnCancelListener { di -> onTopicsDismissed(feedItem, section, navFrom, di) }
        builder.show()
    }

    /**
     * Each item action on the current user's stream shows a short snackbar on contentView, except
     * UNMUTED_SOURCE. The stream is bound to the activity through ObservableBinder, and the
     * returned Disposable lets the caller stop it sooner.
     */
    fun subscribeToUserUpdates(activity: FlipboardActivity, contentView: View): io.reactivex.rxjava3.disposables.Disposable {
        val currentUser = FlipboardManager.instance.currentUser
        return currentUser.itemActions.stream
            .compose(ObservableBinder.bind<UserSession.ItemActionEvent>(activity))
            .subscribe { event ->
                // Feedback on an item (a report, less like this, off topic) is acknowledged on the content view.
                if (event.msg != UserSession.ItemAction.UNMUTED_SOURCE) {
                    Snackbar.make(contentView, StringIds.report_ad_confirm, Snackbar.LENGTH_SHORT).show()
                }
            }
    }

    /**
     * The id the removal request names: the item's own id, when the section is a magazine that
     * items can be removed from (it has a magazine target).
     */
    private fun getRemovableItemId(section: Section, item: FeedItem): String? =
        if (section.meta.magazineTarget != null) item.id else null

    /** Flags the item as paywalled, without a confirmation dialog. */
    private fun reportPaywall(feedItem: FeedItem, section: Section, navFrom: String) {
        // Logs a successful report with the target "paywall", sends a REPORT_PAYWALL item action,
        // and flags the item with the section's remote id where off-topic flags put a topic id.
        submitReportUsage(feedItem, section, true, "paywall", navFrom)
        FlipboardManager.instance.currentUser.itemActions.send(UserSession.ItemActionEvent(UserSession.ItemAction.REPORT_PAYWALL, feedItem))
        RxUtils.subscribeOnIo(FlipboardManager.instance.flapClient.api.flagItemWithType(
            feedItem.socialActivityId, section.remoteId, feedItem.sourceURL, "paywall"
        )).subscribe(NoOpConsumer())
    }

    /**
     * The user's boards arrived: the board named by the reason gives its id and version, and each
     * other reason section gets a row, to leave the board (sections in it) or to unfollow.
     */
    private fun onUserBoardsLoaded(
        response: BoardsResponse,
        sheet: ActionSheet,
        boardVersion: Ref.IntRef,
        matchedBoardId: Ref.ObjectRef<String?>,
        otherSections: List<FeedSectionLink>,
        boardSection: FeedSectionLink,
        activity: FlipboardActivity,
        followedSections: MutableSet<Section>,
        selectedSubsections: MutableSet<FeedSectionLink>
    ) {
        // A board matches when either its remote id or its board id equals the reason's board
        // link; a match supplies the version and id needed for the update on confirm.
        val board = response.results?.find { it.remoteid == boardSection.remoteid || it.boardId == boardSection.remoteid }
        if (board != null) {
            boardVersion.element = board.version
            matchedBoardId.element = board.boardId
        }
        for (link in otherSections) {
            // A link that is one of the matched board's subsections gets a "less about" row that
            // feeds selectedSubsections, to be excluded from the board on confirm. Any other link
            // gets an unfollow row, but only if the user follows that section.
            if (board?.subsections?.any { it.remoteid == link.remoteid } == true) {
                sheet.addCustomView(createTopicRow(activity, sheet, link.title.prefixWithColoredHash(), StringIds.less_about_topic, StringIds.less_about_topic_selected,
                    actionButtonClicked = { selected -> if (selected) selectedSubsections.add(link) else selectedSubsections.remove(link) }
                ))
            } else {
                addSectionOption(activity, sheet, followedSections, link)
            }
        }
    }
}
