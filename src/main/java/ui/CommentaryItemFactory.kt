package ui

import android.content.Context
import app.commentary.ContextItem
import comments.CommentaryTarget
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.Section

/**
 * Builds the commentary target of a feed item in a section, and the context shown above its
 * comments.
 */
object CommentaryItemFactory {
    /**
     * Null when the item has no social id to comment on.
     */
    fun create(context: Context, item: FeedItem, section: Section, isSharingAllowed: Boolean, navFrom: String): CommentaryTarget? {
        val socialId = item.socialId ?: return null
        return CommentaryTarget(
            socialId = socialId,
            itemId = item.id ?: socialId,
            cacheKey = section.getRemoteId(),
            service = item.service ?: "flipboard",
            authorId = item.userid ?: "",
            navFrom = navFrom,
        )
    }

    fun contextItem(item: FeedItem): ContextItem =
        ContextItem(
            title = item.title,
            subtitle = item.authorDisplayName,
            text = item.text,
            avatarUrl = item.authorImage?.getBestFitUrl(48, 48),
            mentions = item.sectionLinks?.mapNotNull { it.toValidSectionLink() },
        )
}
