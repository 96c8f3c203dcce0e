/*
 * Turns a list of commentary result items into one ordered list of typed rows and serves it to a
 * RecyclerView, creating a view holder for each row type. rebuildDisplayList is the main place the
 * rows are built. Most changes (new data, fetched replies, thread expansion, deletion) update
 * state such as commentaries, expandedItems or showFullThread and then rebuild, while
 * onShowHiddenComments edits rows in place. The adapter is also the listener for its holders, so
 * taps return here to fetch replies, vote, expand the thread or open an options dialog. Network
 * calls run on an IO scheduler and deliver results on the main thread.
 */
package app.commentary3

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import dialogs.AlertDialogFragment
import dialogs.DialogListenerAdapter
import dk.StringUtils
import util.findActivity
import dk.formatWith
import util.observeOnMain
import util.subscribeOnIo
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.CommentsView
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLogger
import flipboard.util.SocialActions
import util.bindToView
import app.messaging.NoOpConsumer
import res.LayoutIds
import res.StringIds
import usage.UsageTracker
import viewholders.CommentOverflowViewHolder
import viewholders.RelatedMagazinesViewHolder
import viewholders.ReplyToThreadButtonViewHolder
import viewholders.ThreadOverflowViewHolder

/**
 * The constructor lists are kept as given, and the first rebuild fills a missing item with
 * feedItem, so the caller's result items are changed in place.
 */
class CommentsAdapter(private val commentsView: CommentsView, context: Context, private val section: Section, item: FeedItem, items: List<CommentaryResult.Item<FeedItem>>, private var commentaryHandler: ReplyHandler, private var referrer: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ThreadHeaderHolder.Listener, ThreadOverflowViewHolder.Listener, CommentOverflowViewHolder.Listener, CommentViewHolder.OnVoteListener, HiddenCommentViewHolder.Listener {

    private var feedItem: FeedItem = item
    private var commentaries: List<CommentaryResult.Item<FeedItem>> = items
    /**
     * True means only the first result item is listed, with a ThreadOverflow row standing in for
     * the rest. Once rebuildDisplayList or onExpandThread sets it false, nothing here sets it
     * back.
     */
    private var showFullThread: Boolean = true
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val displayList: ArrayList<ListItem> = ArrayList()
    private val flagInappropriateLabel = context.resources.getString(StringIds.flag_inappropriate)
    private val removeCommentLabel = context.resources.getString(StringIds.action_sheet_remove_comment)
    private val blockUserLabel = context.resources.getString(StringIds.block_user_with_name)
    /**
     * Result items whose full comment list was requested or received. For these, buildItemRows
     * drops the comment overflow row and starts offering hidden comments. The set is kept across
     * rebuilds.
     */
    private val expandedItems: MutableSet<CommentaryResult.Item<FeedItem>> = LinkedHashSet()
    /**
     * Result items whose hidden comments the user has revealed, so later rebuilds list them
     * directly instead of behind a HiddenCommentOverflow row.
     */
    private val hiddenExpandedItems: MutableSet<CommentaryResult.Item<FeedItem>> = LinkedHashSet()
    /**
     * Maps each comment to the result item that owns it, so delete and flag can address the right
     * item. Entries are added during rebuilds and are not cleared here.
     */
    private val commentToItemMap: MutableMap<Commentary, CommentaryResult.Item<FeedItem>> = LinkedHashMap()

    private val shareMagazines: List<Magazine>
        get() {
            // Only the first result item is searched, and shares with no magazine section link are
            // dropped by mapNotNull.
            if (commentaries.isNotEmpty()) {
                val commentary = commentaries[0].commentary
                return commentary.filter(Commentary::isShare).mapNotNull { it.findMagazineSectionLink()?.let { Magazine(it) } }.toList()
            }
            return emptyList()
        }

    private var headerHolder: ThreadHeaderHolder? = null

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below the fields that rebuildDisplayList reads, such as displayList and the sets.
     */
    init {
        rebuildDisplayList()
    }

    /**
     * Only the loading view is hidden. It is called from doFinally, so it runs after both success
     * and failure.
     */
    private fun hideOverflowButton(holder: CommentOverflowViewHolder) {
        holder.loadingView.visibility = View.GONE
    }

    /**
     * Returns null when no header holder is attached, otherwise the result of reset.
     */
    fun resetHeaderHolder(): Unit? {
        return headerHolder?.let {
            it.reset()
        }
    }

    /**
     * Only the rows are rebuilt here, with no notify call; callers that need the screen updated
     * must send one, as addResultItems and onExpandThread do.
     */
    private fun rebuildDisplayList() {
        displayList.clear()
        // The local header is always row 0, even when there is no commentary.
        displayList.add(LocalCommentaryHeader(section, feedItem))
        if (commentaries.isEmpty()) {
            return
        }
        for (item in commentaries) {
            // Filling a missing item with feedItem lets buildItemRows and addNestedComments create
            // rows for it.
            if (item.item == null) {
                item.item = feedItem
            }
            for (comment in item.commentary) {
                commentToItemMap[comment] = item
            }
        }
        // When the first item has no comments, the thread view is dropped and every later result
        // item is listed under its own header. Example: items A (shares only), B and C give the
        // local header, A's rows, a header for B, B's rows, a header for C and C's rows.
        if (commentaries[0].commentary.none { it.isComment }) {
            showFullThread = false
        }

        commentaries.forEachIndexed { i, item ->
            if (i == 0) {
                buildItemRows(item, true)
            } else if (!showFullThread) {
                displayList.add(GlobalCommentaryHeader(item))
                buildItemRows(item, false)
            }
        }

        // Example: with three result items and showFullThread true, the rows are the first item's
        // rows followed by one ThreadOverflow with count 2. A usage event is sent on every such
        // rebuild.
        if (showFullThread && commentaries.size > 1) {
            displayList.add(ThreadOverflow(commentaries.size - 1))
            UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item).set(UsageEvent.CommonEventData.method, "display_comment_thread_overflow").submit()
        }
        shareMagazines.let {
            if (it.isNotEmpty()) {
                displayList.add(RelatedMagazines(it))
            }
        }
    }

    /**
     * Depth is capped at 2, because recursion only happens while indent is 0 or 1. Direct replies
     * keep the top-level comment as parent, while replies at depth 2 pass themselves. Example:
     * root R, reply A and reply-to-reply B give rows R(0,R), A(1,R) and B(2,B); deeper replies are
     * not listed.
     */
    private fun addNestedComments(comment: Commentary, item: CommentaryResult.Item<FeedItem>, indent: Int, parent: Commentary) {
        val replyItem = item.item
        // A null item produces no row, but the comment is still mapped to its owner.
        if (replyItem != null) {
            displayList.add(CommentItem(comment, replyItem, indent, parent))
        }
        commentToItemMap[comment] = item

        // Also display reply comments underneath replied to comment
        if (indent <= 1) {
            comment.referredByItems?.let { referredByItems ->
                for (child in referredByItems) {
                    addNestedComments(child, item, indent + 1, if (indent + 1 == 1) parent else child)
                }
            }
        }
    }

    /**
     * Counts the comment plus every descendant marked isComment at any depth, unlike
     * addNestedComments, which stops at depth 2. Example: a root with replies A and B, where A has
     * one reply, counts 4.
     */
    private fun countNestedComments(comment: Commentary): Int {
        var count = 1
        val referredByItems = comment.referredByItems
        if (referredByItems != null) {
            for (child in referredByItems.filter(Commentary::isComment)) {
                count += countNestedComments(child)
            }
        }
        return count
    }

    /**
     * Sums over top-level comments, including hidden ones and those from blocked users, since only
     * isComment is checked.
     */
    private fun countItemComments(item: CommentaryResult.Item<FeedItem>): Int {
        var count = 0
        for (comment in item.commentary.filter(Commentary::isComment)) {
            count += countNestedComments(comment)
        }
        return count
    }

    /**
     * Replaces the data and rebuilds the rows but sends no notify call. expandedItems,
     * hiddenExpandedItems and showFullThread keep their current values.
     */
    fun updateFeedItem(feedItem: FeedItem, resultItemList: List<CommentaryResult.Item<FeedItem>>, referrer: String?) {
        this.feedItem = feedItem
        this.commentaries = resultItemList
        this.referrer = referrer
        rebuildDisplayList()
    }

    fun addResultItems(resultItem: CommentaryResult.Item<FeedItem>, list: List<Commentary>) {
        // Comments from blocked authors are dropped before the result item's list is replaced in
        // place.
        val filtered = list.filter { !FlipboardManager.instance.currentUser.isBlocked(it.userid) }
        resultItem.commentary.clear()
        resultItem.commentary.addAll(filtered)
        // Marking the item expanded removes its comment overflow row and lets its hidden comments
        // appear on the rebuild.
        expandedItems.add(resultItem)
        rebuildDisplayList()
        notifyDataSetChanged()
    }

    /**
     * False is the value that lists every result item with its own header; see rebuildDisplayList.
     */
    override fun onExpandThread() {
        showFullThread = false
        rebuildDisplayList()
        notifyDataSetChanged()
        UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item).set(UsageEvent.CommonEventData.method, "tap_comment_thread_overflow").submit()
    }

    override fun shareItem(activity: FlipboardActivity, forReply: Boolean) {
        (activity as? FlipboardActivity)?.let { SocialActions.toggleLike(feedItem, it, section, "social_card") }
    }

    override fun loadReplies(holder: CommentOverflowViewHolder) {
        // Returns early when the holder has no result item, or the result item has no feed item
        // whose id can be fetched.
        val resultItem = (holder.resultItem ?: return)
        val itemWithReplies = resultItem.item ?: return
        // The item is marked expanded before the request is made, so any later rebuild leaves out
        // its overflow row even if the fetch fails.
        expandedItems.add(resultItem)
        holder.loadingView.visibility = View.VISIBLE
        // Only the first item of the response is used. Its comments replace the result item's list
        // through addResultItems on the main thread.
        FlipboardManager.instance.flapClient.client.getComments(itemWithReplies.id).subscribeOnIo().observeOnMain()
                .doOnNext { commentaryResult ->
                    commentaryResult.items.firstOrNull()?.commentary?.let { addResultItems(resultItem, it) }
                }
                .doFinally { hideOverflowButton(holder) }
                .subscribe(NoOpConsumer())
    }

    override fun onVote(activity: FlipboardActivity, comment: Commentary, vote: Commentary.CommentVote, voteAction: String?) {
        // The first lambda only logs, and only when the main logger is enabled. The trailing
        // lambda records the usage event and stores the vote on the comment so the holder can show
        // it.
        with(SocialActions) { comment.voteOnComment(activity, vote, {
            val log = FlipLogger.main
            if (log.isEnabled) {
                Log.w(FlipLogger.defaultTag, "failed to vote on comment " + comment.id)
            }
        }) {
            UsageTracker.createEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.vote_comment, section, feedItem, null).set(UsageEvent.CommonEventData.method, voteAction).submit()
            comment.userVoteState = vote
        } }
    }

    override fun getItemCount() = displayList.size

    /**
     * Ids equal positions, so they change whenever rows are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The enum ordinal is the view type, and onCreateViewHolder maps it back with values(), so
     * both depend on the same enum order.
     */
    override fun getItemViewType(position: Int): Int {
        return displayList[position].type.ordinal
    }

    /**
     * Edits rows in place instead of rebuilding, and records the item in hiddenExpandedItems so
     * later rebuilds keep these comments visible.
     */
    override fun onShowHiddenComments(hiddenCommentOverflow: HiddenCommentOverflow) {
        val resultItem = hiddenCommentOverflow.resultItem
        hiddenExpandedItems.add(resultItem)

        // The position must be read before removal. The hidden comments are then inserted at that
        // same index at depth 0, each as its own parent.
        val hiddenCommentPos = displayList.indexOf(hiddenCommentOverflow)
        displayList.remove(hiddenCommentOverflow)
        notifyItemRemoved(hiddenCommentPos)

        val hiddenComments = hiddenCommentOverflow.hiddenCommentsList
        resultItem.item?.let { itemWithReplies ->
            displayList.addAll(hiddenCommentPos, hiddenComments.map { CommentItem(it, itemWithReplies, 0, it) })
        }

        val numHiddenComments = hiddenComments.size
        notifyItemRangeInserted(hiddenCommentPos, numHiddenComments)

        UsageTracker.createEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.show_hidden_comment, section, feedItem, null).set("number_items", numHiddenComments).submit()
    }

    /**
     * Each row class pairs with the holder created for its type in onCreateViewHolder; a mismatch
     * would fail the cast.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val listItem = displayList[position]
        when (listItem) {
            is LocalCommentaryHeader -> {
                (holder as ThreadHeaderHolder).bindLocal(listItem.section, listItem.item)
            }
            is GlobalCommentaryHeader -> {
                (holder as ThreadHeaderHolder).bindGlobal(listItem.commentaryResultItem)
            }
            is Quote -> {
                val commentHolder = holder as CommentViewHolder
                commentHolder.bind(listItem.quote, listItem.replyItem, listItem.position)
                // The listener is set on every bind because holders are recycled across comments.
                commentHolder.replyClickListener = { showCommentOptions(commentHolder) }
            }
            is ReplyToThreadButton -> {
                (holder as ReplyToThreadButtonViewHolder).bind(listItem.feedItem, commentaryHandler, listItem.position, listItem.enabled)
            }
            is ThreadOverflow -> {
                (holder as ThreadOverflowViewHolder).bind(listItem.count)
            }
            is CommentItem -> {
                val commentHolder = holder as CommentViewHolder
                commentHolder.bind(listItem.displayComment, listItem.replyItem, listItem.depth, listItem.replyComment)
                commentHolder.replyClickListener = { showCommentOptions(commentHolder) }
            }
            is CommentOverflowItem -> {
                (holder as CommentOverflowViewHolder).bind(listItem.resultItem, listItem.depth)
            }
            is HiddenCommentOverflow -> {
                (holder as HiddenCommentViewHolder).bind(listItem)
            }
            is RelatedMagazines -> {
                (holder as RelatedMagazinesViewHolder).bind(listItem.relatedMagazineList, section, feedItem)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // QUOTE uses the same comment holder as COMMENT, and both header types use
        // ThreadHeaderHolder.
        return when (CommentaryItemType.values()[viewType]) {
            CommentaryItemType.LOCAL_COMMENTARY_HEADER, CommentaryItemType.GLOBAL_COMMENTARY_HEADER -> {
                ThreadHeaderHolder(
                        this,
                        inflater.inflate(LayoutIds.holder_thread_header, parent, false))
            }
            CommentaryItemType.COMMENT, CommentaryItemType.QUOTE -> {
                CommentViewHolder(
                        commentaryHandler,
                        this,
                        inflater.inflate(LayoutIds.holder_comment, parent, false))
            }
            CommentaryItemType.COMMENT_OVERFLOW -> {
                CommentOverflowViewHolder(
                        this,
                        inflater.inflate(LayoutIds.holder_comment_overflow, parent, false))
            }
            CommentaryItemType.REPLY_TO_THREAD_BUTTON -> {
                ReplyToThreadButtonViewHolder(
                        parent.context,
                        inflater.inflate(LayoutIds.holder_reply_to_thread, parent, false))
            }
            CommentaryItemType.THREAD_OVERFLOW -> {
                ThreadOverflowViewHolder(
                        this,
                        inflater.inflate(LayoutIds.holder_thread_overflow, parent, false))
            }
            CommentaryItemType.HIDDEN_COMMENT_OVERFLOW -> {
                HiddenCommentViewHolder(
                        this,
                        inflater.inflate(HiddenCommentViewHolder.layoutRes, parent, false))
            }
            CommentaryItemType.RELATED_MAGAZINES -> {
                RelatedMagazinesViewHolder(
                        inflater.inflate(LayoutIds.holder_related_magazines, parent, false))
            }
        }
    }

    /**
     * Row 0 is always the local header, so the holder at position 0 is kept for resetHeaderHolder
     * while it is on screen.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        if (holder.adapterPosition == 0) {
            headerHolder = holder as ThreadHeaderHolder
        }
    }

    /**
     * Cleared when row 0 leaves the window, so a detached holder is not reset.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder.adapterPosition == 0) {
            headerHolder = null
        }
    }

    /**
     * Appends one result item's rows in a fixed order: an optional quote, the comments, the
     * comment overflow, the hidden comments and the reply button.
     */
    private fun buildItemRows(item: CommentaryResult.Item<FeedItem>, isPrimary: Boolean) {
        val original = feedItem.findOriginal()

        // if we're on the first you should see who the post is attributed to
        if (isPrimary && feedItem.isAttributionTweet() && original != feedItem && !feedItem.primaryItem.isRetweetText) {
            val c = Commentary()
            c.authorDisplayName = original.authorDisplayName
            c.text = original.plainText
            c.userid = original.userid
            c.dateCreated = original.dateCreated
            c.isResponse = true
            c.service = original.service
            displayList.add(Quote(c, feedItem))
        }

        // Main comment thread
        val mainComments: MutableList<Commentary> = ArrayList()
        // A top-level comment qualifies when it is a comment, is not hidden and is not from a
        // blocked user. mainComments.size is later passed to the reply button.
        for (comment in item.commentary) {
            // Do not display hidden comments.
            if (comment.isComment && !comment.hidden && !FlipboardManager.instance.currentUser.isBlocked(comment.userid)) {
                mainComments.add(comment)
            }
        }

        for (comment in mainComments) {
            addNestedComments(comment, item, 0, comment)
        }

        // If "flipboard" service and not all comments are shown yet, present an overflow button to show all comments
        val numItemComments = countItemComments(item)
        // Example: if commentCount() reports 10 and 4 are counted locally, the overflow row shows
        // 6 until the item is expanded.
        val numHiddenComments = item.commentCount() - numItemComments
        if ("flipboard" == feedItem.service && !expandedItems.contains(item) && numHiddenComments > 0) {
            displayList.add(CommentOverflowItem(item, numHiddenComments))
        }

        // Hidden comments of an expanded thread are shown behind an overflow item
        val hiddenComments = item.commentary.filter { it.isComment && it.hidden }
        // Hidden comments are only offered once the item is expanded; before that they stay out of
        // the list.
        if (expandedItems.contains(item) && hiddenComments.isNotEmpty()) {
            // Add the overflow item if we haven't yet disclosed these comments
            if (!hiddenExpandedItems.contains(item)) {
                displayList.add(HiddenCommentOverflow(item, hiddenComments))
            }
            // Otherwise, just add the hidden comments directly into the list
            else {
                val itemWithReplies = item.item
                if (itemWithReplies != null) {
                    for (child in hiddenComments) {
                        displayList.add(CommentItem(child, itemWithReplies, 0, child))
                    }
                }
            }
        }

        val replyItem = item.item
        // Read-only users, and items that cannot take replies, get no reply button.
        if (replyItem != null && replyItem.canReply && !FlipboardManager.instance.currentUser.isReadOnly()) {
            displayList.add(ReplyToThreadButton(replyItem, mainComments.size, isPrimary))
        }
    }

    /**
     * Matches by display name against the account's screen name. Returns -1 when there is no
     * account or no match.
     */
    fun findLastOwnCommentIndex(): Int {
        val mine = FlipboardManager.instance.currentUser.getAccount("flipboard") ?: return -1
        return displayList.indexOfLast { it is CommentItem && it.displayComment.authorDisplayName == mine.screenname }
    }

    /**
     * Returns the position of the last CommentItem row for that item, or -1 if there is none.
     */
    fun findItemPosition(feedItem: FeedItem): Int {
        return displayList.indexOfLast { it is CommentItem && it.replyItem == feedItem }
    }

    private fun showCommentOptions(holder: CommentViewHolder): Boolean {
        var numOptions = 0
        // The size is 1 for copy, plus 1 if the comment can be deleted, plus 2 for block and
        // report if it is reportable. Example: a deletable, reportable comment gives remove 0,
        // block 1, report 2 and copy 3; positions left at -1 never match a tapped index.
        val options = arrayOfNulls<CharSequence>(1 + (if (holder.comment.canDelete) 1 else 0) + (if (SocialActions.isReportable(holder.comment)) 2 else 0))
        var removePos = -1
        var blockPos = -1
        var reportPos = -1
        if (holder.comment.canDelete) {
            removePos = numOptions
            options[numOptions++] = removeCommentLabel
        }
        if (SocialActions.isReportable(holder.comment)) {
            blockPos = numOptions
            options[numOptions++] = blockUserLabel.formatWith(holder.comment.authorDisplayName)
            reportPos = numOptions
            options[numOptions++] = flagInappropriateLabel
        }
        val copyPos = numOptions
        options[numOptions++] = commentsView.resources.getString(StringIds.copy_comment) // Copy comment

        // Requires the holder's context to lead to a FlipboardActivity, since the cast fails
        // otherwise.
        val activity = holder.itemView.context.findActivity() as FlipboardActivity
        val dialog = AlertDialogFragment()
        dialog.setSingleChoiceItems(options)
        dialog.setListener(object : DialogListenerAdapter() {
            override fun onItemClick(dialog: DialogFragment, which: Int) {
                when (which) {
                    reportPos -> {
                        // Flagging a comment also blocks its author once the flag dialog reports
                        // success.
                        SocialActions.showFlagCommentDialog(holder.comment, section, commentToItemMap[holder.comment]?.item ?: feedItem, activity.supportFragmentManager, object : SocialActions.OnFlagCommentListener {
                            override fun onFlagged() {
                                blockUser(holder.comment)
                            }
                        }, commentsView)
                    }
                    removePos -> {
                        // Removal needs a second confirmation, and only the positive button
                        // deletes.
                        val confirmDialog = AlertDialogFragment()
                        confirmDialog.setTitle(StringIds.remove_comment_title)
                        confirmDialog.setMessage(StringIds.remove_comment_message)
                        confirmDialog.setPositiveText(StringIds.remove_button)
                        confirmDialog.setNegativeText(StringIds.cancel_button)
                        confirmDialog.setListener(object : DialogListenerAdapter() {
                            override fun onPositive(dialog: DialogFragment) {
                                deleteComment(activity, holder)
                            }
                        })
                        confirmDialog.show(activity.supportFragmentManager, "remove_comment")
                    }
                    blockPos -> {
                        blockUser(holder.comment)
                    }
                    copyPos -> {
                        StringUtils.copyToClipboard(commentsView.context, holder.comment.text)
                    }
                }
            }
        })
        dialog.showIfActive(activity, "comment_options")
        // Copy is always added, so this always returns true.
        return numOptions > 0
    }

    /**
     * The local blocked flag is set only after the server call completes, and then the whole
     * comments view reloads.
     */
    private fun blockUser(comment: Commentary) {
        FlipboardManager.instance.flapClient.client
                .blockUsers(listOf(comment.userid), "flipboard").subscribeOnIo().observeOnMain()
                .bindToView(commentsView)
                .doOnComplete {
                    FlipboardManager.instance.currentUser.setBlocked(comment.userid)
                    commentsView.reload(null)
                }
                .subscribe(NoOpConsumer())
    }

    private fun deleteComment(activity: FlipboardActivity, holder: CommentViewHolder) {
        // Removal is addressed through the social activity id of the item that owns the comment,
        // falling back to the current feedItem.
        val itemWithReplies = commentToItemMap[holder.comment]?.item ?: feedItem
        // Loading stays on through success, where the view reloads, and is turned off only on
        // error.
        holder.setLoading(true)
        FlipboardManager.instance.flapClient.client.removeReply(itemWithReplies.socialActivityId, holder.comment.id).subscribeOnIo().observeOnMain()
                .bindToView(commentsView)
                .doOnError { _ ->
                    // On error show an error message
                    holder.setLoading(false)
                    activity.toastHelper.showError(activity.getString(StringIds.error_short_title_format).formatWith(activity.getString(StringIds.remove_button)))
                }
                .doOnNext { _ ->
                    commentToItemMap[holder.comment]?.removeComment(holder.comment)
                    rebuildDisplayList()
                    commentsView.reload(referrer)
                }
                .subscribe(NoOpConsumer())
    }

    val itemTimestamp: Long
        get() = if (!feedItem.hideCaptionInAttribution && !feedItem.plainText.isNullOrEmpty()) {
            feedItem.dateCreated
        } else {
            0L
        }
}
