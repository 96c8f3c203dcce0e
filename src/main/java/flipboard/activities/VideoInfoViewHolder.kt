/*
 * View holder for the info row about the current video, holding the title, description, publisher
 * avatar and label, and an action bar bound to the feed item. bind fills these from a
 * VideoInfoItem and ignores other item types. Each bind resets the row to collapsed and hides the
 * expand toggle, then, once the description has been laid out, shows the toggle only if the text
 * was cut off. Tapping the toggle flips between limited and unlimited line counts for title and
 * description.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.item.ArticleItem
import app.feed.FeedItemActionBarHolder
import flipboard.gui.FLMediaView
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import res.ColorRes2
import res.DrawableIds
import res.LayoutIds
import res.ViewIds
import app.startup.SectionActions
import app.startup.SectionTextFormatter
import app.startup.linkify
import flipboard.model.nullIfBlank
import util.resolveColor
import util.setTextOrHide

class VideoInfoViewHolder(
    parent: ViewGroup,
    private val actionHandler: SectionActions
) : SectionViewHolder(LayoutInflater.from(parent.context)
        .inflate(LayoutIds.video_info, parent, false)) {

    private val titleView: TextView = itemView.findViewById(ViewIds.tv_video_title)
    private val descriptionView: TextView = itemView.findViewById(ViewIds.tv_video_description)
    private val expandContainer: View = itemView.findViewById(ViewIds.expand_collapse_container)
    private val expandIcon: View = itemView.findViewById(ViewIds.expand_collapse_icon)
    private val avatarView: FLMediaView = itemView.findViewById(ViewIds.video_publisher_avatar)
    private val publisherNameView: TextView = itemView.findViewById(ViewIds.tv_video_publisher_name)
    private val itemActions = FeedItemActionBarHolder(itemView, actionHandler, true, false)
    /**
     * False means collapsed, the state every bind starts from.
     */
    private var expanded = false

    init {
        expandContainer.setOnClickListener { onExpandClicked(it) }
    }

    private fun onExpandClicked(view: View) {
        setExpanded(!expanded)
    }

    /**
     * Collapsed caps the title at 4 lines and the description at 2, with the icon unrotated;
     * expanded lifts both caps and turns the icon 180 degrees.
     */
    private fun setExpanded(isExpanded: Boolean) {
        expanded = isExpanded
        if (isExpanded) {
            titleView.setMaxLines(Int.MAX_VALUE)
            descriptionView.setMaxLines(Int.MAX_VALUE)
            expandIcon.setRotation(180f)
        } else {
            titleView.setMaxLines(4)
            descriptionView.setMaxLines(2)
            expandIcon.setRotation(0f)
        }
    }

    // The expand toggle is only shown when the description is cut off
    private fun updateExpandVisibility() {
        // Before the first layout pass there is no layout, and the toggle keeps the visibility set
        // in bind.
        val layout = descriptionView.layout ?: return
        val lines = layout.lineCount
        if (lines > 0) {
            // Only the last visible line is checked, since it is where text cut off by the line
            // cap is ellipsized.
            if (layout.getEllipsisCount(lines - 1) > 0) {
                expandContainer.setVisibility(View.VISIBLE)
                return
            }
        }
        expandContainer.setVisibility(View.GONE)
    }

    override fun bind(item: TypedItem) {
        if (item is VideoInfoItem) {
            val videoItem = item.videoItem
            itemActions.bindItem(videoItem.feedItem)

            val context = itemView.context
            titleView.setText(videoItem.title)
            // Hidden until the posted check below has seen the laid-out description.
            expandContainer.setVisibility(View.GONE)

            val subtitle = videoItem.subtitle
            val subtitleText: CharSequence?
            if (subtitle != null && subtitle != videoItem.title) {
                subtitleText = subtitle.linkify(
                    null,
                    context.resolveColor(ColorRes2.link_text),
                    FlipboardManager.instance.boldTypeface)
            } else {
                subtitleText = null
            }
            descriptionView.setTextOrHide(subtitleText)

            // Holders are reused, so the expanded state of a previous video must be cleared.
            setExpanded(false)
            // Posting waits until the new text has been laid out, so the ellipsis count reflects
            // it.
            descriptionView.post { updateExpandVisibility() }

            val link = videoItem.articleLink
            if (link != null) {
                val imageUrl = link.image
                if (imageUrl != null) {
                    avatarView.setVisibility(View.VISIBLE)
                    ImageLoader.createRequestFactory(context)
                            .fromValidImage(imageUrl)
                            .placeholderResId(DrawableIds.avatar_placeholder)
                            .circleCrop()
                            .intoMediaView(avatarView)
                } else {
                    avatarView.setVisibility(View.GONE)
                }

                // The publisher name prefers the link title, then the source domain, skipping
                // blank values; it can end up null.
                val name = link.title?.nullIfBlank() ?: videoItem.core.sourceDomain?.nullIfBlank()
                publisherNameView.setText(SectionTextFormatter
                        .buildSectionLabel(
                                context,
                                link,
                                name,
                                videoItem.feedItem.itemPrice,
                                context.resolveColor(ColorRes2.secondary_text),
                                FlipboardManager.instance.normalTypeface,
                                videoItem is ArticleItem,
                                videoItem.authorName) { link ->
                            actionHandler.openSectionLink(link)
                            // The callback is expected to return Unit.
                            Unit
                        })
                publisherNameView.setCompoundDrawablesWithIntrinsicBounds(
                        if (videoItem.core.contentQuality == "high") DrawableIds.high_quality_badge else 0, 0, 0, 0)
            } else {
                // With no article link, avatar, label and badge are cleared so a reused holder
                // shows nothing from an earlier video.
                avatarView.setVisibility(View.GONE)
                publisherNameView.setText(null)
                publisherNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        }
    }
}
