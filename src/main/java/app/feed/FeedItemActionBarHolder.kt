/*
 * Drives an item's action bar, with share, like, comment, flip and overflow buttons and an
 * optional timestamp, whose clicks go to the SectionActions handler along with the bound FeedItem.
 * bindItem switches the current item and sets button visibility. The attach-state listener and
 * bindItem together keep a commentary observer registered on the bound item while the view is
 * attached, so like changes refresh the like icon. applyInverted switches icon and timestamp
 * colors between accent and defaults. bindItem must run before attachment or any click, since
 * feedItem is lateinit.
 */
package app.feed

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import app.startup.SectionActions
import app.feed.item.Item2
import dk.ColorUtils
import util.RxUtils
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import res.ColorIds
import res.ColorRes2
import res.DrawableIds
import res.ViewIds
import app.util.DurationUtil

class FeedItemActionBarHolder(private val itemView: View, actionHandler: SectionActions, private val showTimestamp: Boolean, inverted: Boolean) {

    private lateinit var feedItem: FeedItem
    private val shareButton = itemView.findViewById<ImageView>(ViewIds.actionBarShare)
    private val likeButton = itemView.findViewById<ImageView>(ViewIds.actionBarLike)
    private val commentButton = itemView.findViewById<ImageView>(ViewIds.actionBarComment)
    private val flipButton = itemView.findViewById<ImageView>(ViewIds.actionBarFlip)
    private val overflowButton = itemView.findViewById<ImageView>(ViewIds.actionBarOverflow)
    private val timestampView = itemView.findViewById<TextView>(ViewIds.actionBarTimestamp)
    private val accentColor = RxUtils.getAttrColor(itemView.context, ColorIds.accent)
    /**
     * Current inverted state, which applyInverted compares against so repeated calls with the same
     * value skip recoloring.
     */
    private var inverted = inverted

    /**
     * Recomputed on every read so it follows the latest inverted value.
     */
    private val tintColor: Int
        get() {
            return if (inverted) {
                accentColor
            } else {
                RxUtils.getColorCompat(itemView.context, ColorRes2.defaultIcon)
            }
        }

    /**
     * force bypasses the no-change check. The init block needs it because the field already equals
     * the argument there, so without force the first tint would never be applied.
     */
    fun applyInverted(inverted: Boolean, force: Boolean = false) {
        if (force || this.inverted != inverted) {
            this.inverted = inverted
            ImageViewCompat.setImageTintList(shareButton, ColorStateList.valueOf(tintColor))
            ImageViewCompat.setImageTintList(commentButton, ColorStateList.valueOf(tintColor))
            ImageViewCompat.setImageTintList(flipButton, ColorStateList.valueOf(tintColor))
            ImageViewCompat.setImageTintList(overflowButton, ColorStateList.valueOf(tintColor))

            timestampView.setTextColor(if (inverted) {
                accentColor
            } else {
                RxUtils.getColorCompat(itemView.context, ColorRes2.defaultText)
            })

            // The outline like icon is tinted with tintColor, so it is redrawn here, but only once
            // an item has been bound.
            if (::feedItem.isInitialized) {
                updateLikeIcon(feedItem.isLiked())
            }
        }
    }

    // Listens to like changes on the bound item.
    private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            updateLikeIcon(item.isLiked())
        }
    }

    init {
        applyInverted(inverted, true)
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                feedItem.addObserver(commentaryObserver)
            }

            override fun onViewDetachedFromWindow(v: View) {
                feedItem.removeObserver(commentaryObserver)
            }
        })
        shareButton.setOnClickListener { actionHandler.openItemComments(feedItem) }
        commentButton.setOnClickListener { actionHandler.openItem(feedItem) }
        likeButton.setOnClickListener { view -> actionHandler.openItemActions(feedItem, view) }
        flipButton.setOnClickListener { view -> actionHandler.openStoryboard(feedItem, itemView) }
        overflowButton.setOnClickListener {view -> actionHandler.showItemMenu(feedItem, view, itemView, false, false, false)}
    }

    /**
     * @param timestamp  either a timestamp to display, null to use item.getDateCreated, or 0L to not show any text.
     */
    fun bindItem(item: FeedItem, timestamp: Long? = null) {
        // Unregisters from the previous item only when it could have been registered, before
        // switching items.
        if (itemView.isAttachedToWindow && ::feedItem.isInitialized) feedItem.removeObserver(commentaryObserver)
        feedItem = item
        // Registers on the new item immediately when already attached, because the attach listener
        // will not fire again.
        if (itemView.isAttachedToWindow) feedItem.addObserver(commentaryObserver)
        shareButton.visibility = if (item.canShareUrl()) View.VISIBLE else View.GONE

        // Likeable items still hide the button when the current user is read-only.
        if (feedItem.isLikeable() && !FlipboardManager.instance.currentUser.isReadOnly) {
            likeButton.visibility = View.VISIBLE
            updateLikeIcon(feedItem.isLiked())
        } else {
            likeButton.visibility = View.GONE
        }
        flipButton.visibility = if (feedItem.canShareUrl()) View.VISIBLE else View.GONE

        timestampView.visibility = if (showTimestamp) View.VISIBLE else View.GONE
        if (showTimestamp) {
            // A null timestamp falls back to dateCreated. A value of 0 or below clears the text
            // while the view stays visible; for example, 0L shows nothing.
            val time = timestamp ?: item.dateCreated
            timestampView.text = if (time > 0) DurationUtil.formatTimestamp(time, itemView.context, false) else null
        }
    }

    /**
     * The timestamp defaults to the wrapper's own timestamp, so dateCreated is used only when a
     * caller passes null.
     */
    fun bindWrapper(item: Item2<FeedItem>, timestamp: Long? = item.timestamp) {
        bindItem(item.body, timestamp)
    }

    fun bindPackageItem(packageItem: FeedItemCard<out Item2<FeedItem>>) {
        bindWrapper(packageItem.item)
    }

    private fun updateLikeIcon(liked: Boolean) {
        val drawable: Drawable
        if (liked) {
            drawable = RxUtils.getDrawableCompat(likeButton.context, DrawableIds.likeFilled)
        } else {
            // Only the outline is tinted. mutate gives this drawable its own state so the color
            // filter doesn't reach other uses of the same resource.
            drawable = RxUtils.getDrawableCompat(likeButton.context, DrawableIds.likeOutline).mutate()
            drawable.colorFilter = ColorUtils.createColorFilter(tintColor)
        }
        likeButton.setImageDrawable(drawable)
    }
}
