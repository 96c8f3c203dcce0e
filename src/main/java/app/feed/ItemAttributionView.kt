/*
 * Binds the attribution row of a feed item, made of author avatar, author name and a reason line,
 * using both the item and the section it appears in. It is built once per item view, which finds
 * the child views and fixes the text colors, and then bind is called for each item. Status items
 * go through bindStatus, which can add tweet or YouTube attribution text with a tinted icon. Other
 * items go through bindAttribution, which hides everything for expanded, bundle or configured
 * feeds and otherwise picks author and reason by section type. Both paths set isAuthorShown before
 * the reason logic reads it.
 */
package app.feed

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import dk.StringFormatter
import util.getColorCompat
import util.getDrawableCompat
import util.getThemeColor
import util.setTextOrGone
import dk.ColorUtils
import res.ColorIds
import res.ColorRes2
import res.DimenRes
import res.DrawableIds
import res.StringIds
import res.ViewIds
import app.startup.SectionActions
import app.startup.insertHashBefore
import app.startup.isPersonFollow
import app.startup.isPersonFollowItem
import app.startup.isPersonFollowLike
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * Owns the logic for binding attribution data (avatar, name, reason text)
 * into an item view.
 */
class ItemAttributionView(
    private val section: Section,
    itemView: View,
    private val actionHandler: SectionActions,
    backBackgroundColor: Boolean,
    private val hideAttributionContainerWhenInvisible: Boolean = false
) {
    private val attributionContainer: View = itemView.findViewById(ViewIds.AttributionContainer)
    private val actorAvatar: FLMediaView = itemView.findViewById(ViewIds.ActorAvatar)
    private val actorName: TextView = itemView.findViewById(ViewIds.ActorName)
    private val reasonText: TextView = itemView.findViewById(ViewIds.ReasonText)

    private val context: Context = itemView.context
    private val primaryTextColor: Int = context.getColorCompat(ColorIds.ColorBlack)
    /**
     * When the flag is true, reason text and attribution icons use the same black as the primary
     * color instead of the theme gray.
     */
    private val secondaryTextColor: Int = if (backBackgroundColor) primaryTextColor else context.getThemeColor(ColorRes2.ColorGray)

    var isAuthorShown = false
        private set

    private var currentItem: FeedItem? = null

    init {
        // The actor name is theme white when the flag is false and black when it is true.
        actorName.setTextColor(if (!backBackgroundColor) context.getThemeColor(ColorRes2.ColorWhite) else primaryTextColor)
        reasonText.setTextColor(secondaryTextColor)
    }

    /**
     * Status items get no tap handling. Any other item opens its layout when the attribution row
     * is tapped, and setting the listener also makes the row clickable again after a status bind.
     */
    fun bind(feedItem: FeedItem, isExpanded: Boolean) {
        currentItem = feedItem
        if (feedItem.isStatus) {
            attributionContainer.setOnClickListener(null)
            attributionContainer.isClickable = false
            bindStatus(feedItem)
        } else {
            attributionContainer.setOnClickListener { actionHandler.openLayoutItem(feedItem) }
            bindAttribution(feedItem, isExpanded)
        }
    }

    private fun bindAttribution(feedItem: FeedItem, isExpanded: Boolean) {
        // On this path the avatar, name and reason are all hidden. The container is hidden only
        // when the constructor flag asks for it; otherwise it keeps whatever visibility it already
        // had.
        if (isExpanded || section.isBundle || section.nglFeedConfig != null) {
            isAuthorShown = false
            if (hideAttributionContainerWhenInvisible) attributionContainer.visibility = View.GONE
            actorAvatar.visibility = View.GONE
            actorName.setTextOrGone(null)
            reasonText.setTextOrGone(null)
            reasonText.setCompoundDrawables(null, null, null, null)
        } else {
            attributionContainer.visibility = View.VISIBLE
            // Profile sections never get an author, because that check comes first. Magazine,
            // community and likes sections, and person-follow items elsewhere, use the primary
            // item's author link.
            val authorSectionLink = when {
                section.isProfile() -> null
                section.isMagazine() || section.isCommunity() || section.isLikes() -> feedItem.primaryItem.authorSectionLink
                feedItem.isPersonFollowItem -> feedItem.primaryItem.authorSectionLink
                else -> null
            }
            // The display name is preferred. The username is used only when the display name is
            // null, so a blank but non-null display name shows no author.
            val authorName = authorSectionLink?.authorDisplayName ?: authorSectionLink?.authorUsername
            if (authorSectionLink == null || authorName == null || authorName.isNullOrBlank()) {
                isAuthorShown = false
                actorAvatar.visibility = View.GONE
                actorName.setTextOrGone(null)
            } else {
                isAuthorShown = true
                actorAvatar.visibility = View.VISIBLE
                ImageLoader.createRequestFactory(context).placeholderResId(DrawableIds.DefaultAuthor).fromImage(authorSectionLink.authorImage).intoMediaView(actorAvatar)
                actorName.setTextOrGone(authorName)
            }

            // The item's own simple reason takes precedence over the section's.
            val reasonSimple = feedItem.reasonSimple ?: section.meta.reasonSimple
            // Magazine and community sections show no reason. When an author is shown, or the
            // section is a profile, only person-follow-like, person-follow, profile or likes cases
            // get a label. Otherwise the simple reason is used, unless its first link matches the
            // current section.
            val reason = if (section.isMagazine() || section.isCommunity()) {
                null
            } else if (isAuthorShown || section.isProfile()) {
                when {
                    feedItem.isPersonFollowLike -> context.getString(StringIds.PersonFollowLikeReason)
                    feedItem.isPersonFollow || section.isProfile() || section.isLikes() -> getMagazineLabel(
                        feedItem,
                        context,
                        section.isProfile()
                    )

                    else -> null
                }
            } else if (reasonSimple == null) {
                null
            } else {
                val firstLink = reasonSimple.sectionLinks?.firstOrNull()
                if (section.matchesLink(firstLink)) {
                    null
                } else {
                    val sectionLink = reasonSimple.sectionLinks?.firstOrNull()
                    // For a topic link, insertHashBefore is applied to the reason text with the
                    // topic title. A null reason text gives no reason at all.
                    if (sectionLink != null && sectionLink.type == "topic") {
                        reasonSimple.text?.insertHashBefore(sectionLink.title)
                    } else {
                        reasonSimple.text
                    }
                }
            }
            reasonText.setTextOrGone(reason)
            // Icons are cleared here because only bindStatus sets them, and this view may have
            // last shown a status item.
            reasonText.setCompoundDrawables(null, null, null, null)
        }
    }

    private fun bindStatus(feedItem: FeedItem) {
        // The author link is read only when the item's service string matches; any other service
        // shows no author.
        val authorSectionLink =
            if (feedItem.service == "flipboard") feedItem.primaryItem.authorSectionLink else null
        val authorName = authorSectionLink?.authorDisplayName ?: authorSectionLink?.authorUsername
        if (authorSectionLink == null || authorName.isNullOrBlank()) {
            isAuthorShown = false
            actorAvatar.visibility = View.GONE
            actorName.setTextOrGone(null)
        } else {
            isAuthorShown = true
            actorAvatar.visibility = View.VISIBLE
            ImageLoader.createRequestFactory(context).placeholderResId(DrawableIds.DefaultAuthor).fromImage(authorSectionLink.authorImage).intoMediaView(actorAvatar)
            actorName.setTextOrGone(authorName)
        }

        var reasonTextValue: String? = null
        var drawableResId: Int? = null
        // Tweet and YouTube attribution take priority over the magazine label. A tweet whose
        // author name is blank gets neither text nor icon.
        if (feedItem.primaryItem.isAttributionTweet()) {
            val tweetAuthorName = feedItem.primaryItem.authorDisplayName
            if (!tweetAuthorName.isNullOrBlank()) {
                // A retweet formats both the retweeter and the original author. If the original
                // author's name is null, the reason stays null and the icon is dropped by the
                // check below.
                reasonTextValue = if (!feedItem.primaryItem.isRetweetText) {
                    StringFormatter.format(context.getString(StringIds.TweetAttributionFormat), tweetAuthorName)
                } else {
                    val originalAuthorName = feedItem.primaryItem.findOriginal().authorDisplayName
                    if (originalAuthorName != null) {
                        StringFormatter.format(context.getString(StringIds.RetweetAttributionFormat), tweetAuthorName, originalAuthorName)
                    } else {
                        null
                    }
                }
                drawableResId = DrawableIds.TweetAttributionIcon
            }
        } else if (feedItem.primaryItem.isAttributionYouTube()) {
            reasonTextValue = context.getString(StringIds.YouTubeAttribution)
            drawableResId = DrawableIds.YouTubeAttributionIcon
        } else if (!isAuthorShown || section.isMagazine() || section.isCommunity()) {
            reasonTextValue = null
        } else {
            reasonTextValue = getMagazineLabel(feedItem, context, section.isProfile())
        }

        reasonText.setTextOrGone(reasonTextValue)
        // The icon is built only when there is visible reason text. It is tinted to the reason
        // color and given square bounds, because setCompoundDrawables draws a drawable using the
        // bounds it already has.
        val drawable: Drawable? = if (drawableResId != null && !reasonTextValue.isNullOrBlank()) {
            context.getDrawableCompat(drawableResId)?.let { ColorUtils.withTint(it, secondaryTextColor) }?.also {
                val iconSize = context.resources.getDimensionPixelSize(DimenRes.AttributionIconSize)
                it.setBounds(0, 0, iconSize, iconSize)
            }
        } else {
            null
        }
        reasonText.setCompoundDrawables(drawable, null, null, null)
    }

    companion object {
        /**
         * Returns the formatted magazine title when there is one. With no title it returns a
         * generic label, except in profile sections, where it returns null so no reason is shown.
         */
        private fun getMagazineLabel(feedItem: FeedItem, context: Context, isProfile: Boolean): String? {
            val magazineTitle = feedItem.primaryItem.magazineSectionLink?.title
            return when {
                !magazineTitle.isNullOrBlank() -> StringFormatter.format(context.getString(StringIds.MagazineReasonFormat), magazineTitle)
                !isProfile -> context.getString(StringIds.MagazineReasonDefault)
                else -> null
            }
        }
    }
}
