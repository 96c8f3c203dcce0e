package app.startup

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.service.Section

/**
 * Builds author section links from feed items.
 */
object AuthorSectionLinkFactory {

    /**
     * Determines key of [FeedItem]'s user.
     *
     * @receiver [FeedItem] with target user.
     *
     * @return [String] with key of user or null if there is none.
     */
    private inline val FeedItem.authorSectionKey: String? get() {
        val username = this.authorUsername
        val userId = this.userid
        return when {
            // A username takes precedence over a user id when both are present.
            username != null -> Section.forUsername(username).remoteId
            userId != null -> Section.forUserId(userId).remoteId
            else -> null
        }
    }

    /**
     * Converts [FeedItem] to [ValidSectionLink] of [FeedItem]'s user.
     *
     * @param item [FeedItem] containing target user.
     *
     * @return [ValidSectionLink] or null if there is no appropriate user found.
     */
    fun toAuthorSectionLink(item: FeedItem): ValidSectionLink? {
        // Returns null when the item has neither a username nor a user id.
        val key = item.authorSectionKey ?: return null
        return ValidSectionLink(
                remoteid = key,
                sectionType = "author",
                sectionFeedType = item.feedType,
                title = item.title,
                description = item.description,
                image = item.authorImage?.toValidImage(),
                service = item.service,
                isPrivate = item._private,
                sectionTitle = item.authorDisplayName
        )
    }
}
