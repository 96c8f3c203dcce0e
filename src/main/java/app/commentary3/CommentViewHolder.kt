/*
 * Binds one Commentary into a RecyclerView row: author name and avatar, linkified body, relative
 * timestamp, service icon, start indentation by depth, dimming for hidden comments, and a line of
 * action links with the current vote status. The init block wires the click listeners once per
 * holder, and each bind call swaps in new data that those listeners read when clicked. The Reply
 * link passes its target to the shared ReplyHandler and focuses that handler's edit text. The vote
 * toggles update their own checked state and the action text right away, then report the new vote
 * through OnVoteListener. setLoading swaps the action row for the removing-status view.
 */
package app.commentary3

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.ColorUtils
import dk.StringUtils
import util.getThemeColor
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLBusyView
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindHolderView
import flipboard.gui.lazyDimensionForHolder
import flipboard.gui.lazyStringForHolder
import flipboard.gui.section.AvatarDrawables
import flipboard.gui.section.SectionLauncher
import flipboard.model.Commentary
import flipboard.model.Commentary.CommentVote
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import flipboard.util.SocialActions
import app.startup.SpannableTextUtils
import res.AttrIds
import res.ColorIds
import res.DimenRes
import res.StringIds
import res.ViewIds
import app.util.formatRelativeTime

class CommentViewHolder(val commentaryHandler: ReplyHandler, private val onVoteListener: OnVoteListener, itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Set only by bind. The click listeners in init read it, so a click before the first bind
     * would throw UninitializedPropertyAccessException.
     */
    lateinit var comment: Commentary

    /**
     * Nesting level from the last bind. indentFor turns it into start padding, and the Reply link
     * treats depth 1 as a special case.
     */
    var depth: Int = 0
        private set

    private lateinit var replyItem: FeedItem
    /**
     * Optional parent comment. When it is present at depth 1, the Reply link targets it instead of
     * this comment.
     */
    private var replyComment: Commentary? = null

    private val avatarImageView: ImageView by bindHolderView(ViewIds.comment_avatar)
    private val usernameTextView: TextView by bindHolderView(ViewIds.comment_author_name)
    private val commentBodyTextView: TextView by bindHolderView(ViewIds.comment_body)
    private val commentActionsTextView: TextView by bindHolderView(ViewIds.comment_actions_text)
    private val timestampTextView: TextView by bindHolderView(ViewIds.comment_timestamp)
    private val commentResponseHeader: FLTextView by bindHolderView(ViewIds.comment_response_header)
    private val upvoteToggle: FLChameleonToggleButton by bindHolderView(ViewIds.comment_upvote)
    private val downvoteToggle: FLChameleonToggleButton by bindHolderView(ViewIds.comment_downvote)
    private val serviceIconView: FLMediaView by bindHolderView(ViewIds.comment_service_icon)
    private val commentActionsView: View by bindHolderView(ViewIds.comment_actions)
    private val commentRemovingStatusView: View by bindHolderView(ViewIds.comment_removing_status)
    private val commentRemovingProgressView: FLBusyView by bindHolderView(ViewIds.comment_removing_progress)

    private val replyLabel: String by lazyStringForHolder(StringIds.reply)

    private val separatorText: String by lazyStringForHolder(StringIds.dot_separator)

    private val moreLabel: String by lazyStringForHolder(StringIds.more)

    private val upvoteLabel: String by lazyStringForHolder(StringIds.upvoted)

    private val downvoteLabel: String by lazyStringForHolder(StringIds.downvoted)

    private val avatarSize: Int by lazyDimensionForHolder(DimenRes.comment_avatar_size)

    private val baseIndent: Int by lazyDimensionForHolder(DimenRes.comment_indent_base)

    private val indentStep: Int by lazyDimensionForHolder(DimenRes.comment_indent_step)

    /**
     * Captured once from the item view and used for theme colors, image loading and dimensions on
     * every bind.
     */
    private val context: Context = itemView.context

    /**
     * Invoked by the More link. While it is null, tapping More does nothing.
     */
    var replyClickListener: (() -> Unit)? = null

    /**
     * Example: with baseIndent 16 px and indentStep 12 px, depth 2 gives 16 + 2 * 12 = 40 px of
     * start padding.
     */
    private fun indentFor(depth: Int): Int = baseIndent + depth * indentStep

    /**
     * Builds the text "Reply, separator, More", or only "More" when the Reply link is left out.
     * appendClickableSpan returns a builder, so the result is reassigned each time.
     */
    private fun buildBody(): SpannableStringBuilder {
        var spanned = SpannableStringBuilder()
        val currentUser = FlipboardManager.instance.currentUser
        if (!comment.isResponse && !currentUser.isAnonymous()) {
            spanned = SpannableTextUtils.appendClickableSpan(spanned, replyLabel, object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Resets the edit text before a new reply target is set on the handler.
                    commentaryHandler.editText?.reset()
                    val replyComment = replyComment
                    // At depth 1 with a known parent, this comment's author is added as a mention
                    // and the reply is attached to the parent. In every other case, including
                    // depth 1 with no parent, the reply targets this comment itself.
                    if (depth == 1 && replyComment != null) {
                        commentaryHandler.editText?.addMention(comment.findAuthorSectionLink()?.userID, comment.authorDisplayName)
                        commentaryHandler.setReplyToComment(replyItem, replyComment)
                    } else {
                        commentaryHandler.setReplyToComment(replyItem, comment)
                    }
                    commentaryHandler.editText?.let { editText ->
                        editText.requestFocus()
                        StringUtils.showSoftKeyboard(itemView.context, editText, 1)
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Both links drop the default underline and take the theme's action link
                    // color, so they look the same as each other.
                    ds.isUnderlineText = false
                    ds.color = context.getThemeColor(AttrIds.actionLinkColor)
                }
            })
            // The separator follows Reply only, so without Reply the text starts directly with
            // More.
            spanned.append(separatorText)
        }
        spanned = SpannableTextUtils.appendClickableSpan(spanned, moreLabel, object : ClickableSpan() {
            override fun onClick(widget: View) {
                replyClickListener?.invoke()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = context.getThemeColor(AttrIds.actionLinkColor)
            }
        })
        return spanned
    }

    /**
     * Rebuilds the body from scratch on each call, so vote labels never pile up. For example, UP
     * yields "Reply, separator, More, separator, upvoted label in bold", and NONE yields the plain
     * body.
     */
    private fun buildVoteText(vote: CommentVote): SpannableStringBuilder {
        var spanned = buildBody()
        if (vote != CommentVote.NONE) {
            spanned.append(separatorText)

            // NONE is excluded above, so every vote other than UP gets the downvote label here.
            val verb = when (vote) {
                CommentVote.UP -> upvoteLabel
                else -> downvoteLabel
            }

            spanned = SpannableTextUtils.appendTypefaceSpan(spanned, verb, FlipboardManager.instance.bold)
        }

        return spanned
    }

    /**
     * Hidden comments are dimmed to 40% opacity. The action row and the vote toggles keep full
     * alpha.
     */
    private fun applyHiddenAlpha(isCommentHidden: Boolean) {
        avatarImageView.alpha = if (isCommentHidden) 0.4f else 1f
        timestampTextView.alpha = if (isCommentHidden) 0.4f else 1f
        usernameTextView.alpha = if (isCommentHidden) 0.4f else 1f
        commentBodyTextView.alpha = if (isCommentHidden) 0.4f else 1f
    }

    /**
     * Both toggles are set from a single vote, so at most one of them is checked; NONE clears
     * both.
     */
    private fun updateVoteState(vote: CommentVote) {
        upvoteToggle.isChecked = vote == CommentVote.UP
        downvoteToggle.isChecked = vote == CommentVote.DOWN

        commentActionsTextView.text = buildVoteText(vote)
    }

    init {
        val removingProgressDrawable = commentRemovingProgressView.indeterminateDrawable
        // The removing spinner is tinted once per holder, not on every bind.
        removingProgressDrawable.setColorFilter(ColorUtils.createColorFilter(context, ColorIds.comment_removing_progress_tint))

        // One listener is shared by the name and the avatar. It reads comment at click time, so it
        // follows rebinds. It opens the author's section only when the comment has a section link.
        val authorNameClickListener = View.OnClickListener {
            val sectionLink = comment.findAuthorSectionLink()
            if (sectionLink != null) {
                SectionLauncher.Factory.fromFeedLinkWithAd(sectionLink).start(itemView.context, "social_card")
            }
        }

        usernameTextView.setOnClickListener(authorNameClickListener)
        avatarImageView.setOnClickListener(authorNameClickListener)

        // Toggles are exclusive. Checking one unchecks the other, and clicking a checked one sends
        // NONE. Without a FlipboardActivity context the click does nothing.
        upvoteToggle.setOnClickListener {
            val activity = StringUtils.findActivity(itemView.context) as? FlipboardActivity
            if (activity != null) {
                // For a comment whose service the user is not logged into, only the login prompt
                // is shown, and the toggles stay as they were.
                if (SocialActions.isLoggedInService(comment)) {
                    downvoteToggle.isChecked = false
                    upvoteToggle.isChecked = !upvoteToggle.isChecked

                    val newVote = if (upvoteToggle.isChecked) CommentVote.UP else CommentVote.NONE

                    // The action text updates right away, before the listener is told about the
                    // vote.
                    commentActionsTextView.text = buildVoteText(newVote)

                    // The analytics string tells a new upvote apart from cancelling an existing
                    // one.
                    onVoteListener.onVote(activity, comment, newVote, if (upvoteToggle.isChecked) "upvote" else "cancel_upvote")
                } else {
                    SocialActions.showLoginRequiredPrompt(activity)
                }
            }
        }

        downvoteToggle.setOnClickListener {
            val activity = StringUtils.findActivity(itemView.context) as? FlipboardActivity
            if (activity != null) {
                if (SocialActions.isLoggedInService(comment)) {
                    // Mirrors the upvote handler: the upvote is cleared first, so the two toggles
                    // never end up both checked.
                    upvoteToggle.isChecked = false
                    downvoteToggle.isChecked = !downvoteToggle.isChecked

                    val newVote = if (downvoteToggle.isChecked) CommentVote.DOWN else CommentVote.NONE

                    commentActionsTextView.text = buildVoteText(newVote)

                    onVoteListener.onVote(activity, comment, newVote, if (downvoteToggle.isChecked) "downvote" else "cancel_downvote")
                } else {
                    SocialActions.showLoginRequiredPrompt(activity)
                }
            }
        }
    }

    /**
     * While loading, the avatar and name stop taking clicks, and the removing status replaces the
     * action row. bind calls this with false, so a recycled holder drops any leftover loading
     * state.
     */
    fun setLoading(isLoading: Boolean) {
        avatarImageView.isClickable = !isLoading
        usernameTextView.isClickable = !isLoading
        commentRemovingStatusView.visibility = if (isLoading) View.VISIBLE else View.GONE
        commentActionsView.visibility = if (isLoading) View.GONE else View.VISIBLE
    }

    /**
     * The fields are assigned first because the action text built below and the click listeners
     * read them.
     */
    fun bind(comment: Commentary, replyItem: FeedItem, depth: Int, replyComment: Commentary? = null) {
        this.comment = comment
        this.replyComment = replyComment
        this.depth = depth
        this.replyItem = replyItem

        setLoading(false)

        usernameTextView.text = comment.authorDisplayName

        // Only the start padding depends on depth. The top, end and bottom padding are kept as
        // they are.
        itemView.setPaddingRelative(indentFor(depth), itemView.paddingTop, itemView.paddingEnd, itemView.paddingBottom)

        val maskDrawable = AvatarDrawables.createAvatarDrawable(context, comment.authorDisplayName, avatarSize)
        // Clearing the image first stops a recycled row from briefly showing the previous author's
        // avatar.
        avatarImageView.setImageDrawable(null)

        val avatarUrl = comment.authorImage?.imageURL
        // With a usable URL the generated avatar serves as the placeholder. With a null or blank
        // URL it is shown directly.
        if (!avatarUrl.isNullOrBlank()) {
            ImageLoader.createRequestFactory(context)
                    .resizeToOriginal()
                    .fromUrl(avatarUrl)
                    .placeholder(maskDrawable)
                    .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(maskDrawable)
        }

        val bodySpannableText = SpannableTextUtils.linkify(
                comment.text, comment.sectionLinks, null, null, "sectionLink", context.getThemeColor(AttrIds.bodyLinkColor), null)
        commentBodyTextView.text = bodySpannableText
        // Long press is enabled only for comments the user can delete or report.
        itemView.isLongClickable = comment.canDelete || SocialActions.isReportable(comment)

        val date = comment.dateCreated
        timestampTextView.text = formatRelativeTime(date, context, false)
        val service = comment.service
        // A null service and the "flipboard" service both hide the icon. Any other service shows
        // it, loading the configured icon when there is one.
        val hasService = service != null && "flipboard" != service
        if (hasService) {
            val configService = FlipboardManager.instance.getConfigService(comment.service)
            val icon = configService.icon
            icon?.let {
                ImageLoader.createRequestFactory(context).fromUrl(it).intoMediaView(serviceIconView)
            }
        }
        serviceIconView.visibility = if (hasService) View.VISIBLE else View.GONE
        commentActionsTextView.text = buildBody()
        SpannableTextUtils.enableLinkMovement(commentActionsTextView)

        applyHiddenAlpha(comment.hidden)

        updateVoteState(comment.commentVoteState)

        commentResponseHeader.visibility = if (comment.isResponse) View.VISIBLE else View.GONE

        // Vote toggles are hidden for responses and for anonymous users, the same conditions under
        // which the Reply link is left out.
        val removeVoteControls = comment.isResponse || FlipboardManager.instance.currentUser.isAnonymous()
        upvoteToggle.visibility = if (removeVoteControls) View.GONE else View.VISIBLE
        downvoteToggle.visibility = if (removeVoteControls) View.GONE else View.VISIBLE
    }

    /**
     * Called after the toggles and action text are already updated. The analytics value comes from
     * the toggles as upvote, cancel_upvote, downvote or cancel_downvote.
     */
    interface OnVoteListener {
        fun onVote(activity: FlipboardActivity, comment: Commentary, vote: CommentVote, analytics: String?)
    }

    companion object {
        const val MAX_DEPTH = 8
    }
}
