/*
 * Helpers for FeedItem. They unwrap activity items to the item they refer to and resolve an item's
 * section through the current user. Extension properties classify items by the "item_why" and
 * "franchise_source" values in their additionalUsage map.
 */
package app.startup

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

object FeedItemUtils {
    /**
     * An activity item whose refersTo is null falls back to itself, so the result is never null.
     */
    fun getOriginalItem(item: FeedItem) = if (item.isActivityItem()) item.refersTo ?: item else item

    /**
     * Returns null when the item has no section. Otherwise it returns the current user's section
     * built from the section's remote id, feed type, title, service and image URL, with false as
     * the last argument.
     */
    fun getSectionForItem(item: FeedItem) = item.section?.let {
        FlipboardManager.instance.currentUser.getOrCreateSectionFromParts(it.remoteid, it.feedType, it.title, it.service, it.image?.originalURL, false)
    }
}

val FeedItem.isPersonFollowItem: Boolean
    get() {
        val personFollow = "person_follow"
        val personFollowLike = "person_follow_like"
        // A missing additionalUsage map or key gives null, which is not in the set, so the result
        // is false.
        return additionalUsage?.get("item_why") in setOf(personFollow, personFollowLike)
    }

val FeedItem.isPersonFollow: Boolean
    get() = additionalUsage?.get("item_why") == "person_follow"

val FeedItem.isPersonFollowLike: Boolean
    get() = additionalUsage?.get("item_why") == "person_follow_like"

/**
 * True for follow-related items whose franchise section the user doesn't have yet
 */
val FeedItem.isUnfollowedFranchiseItem: Boolean
    get() {
        val whyFlag = additionalUsage?.get("item_why")
        // Any string "item_why" containing "follow" in any case counts, for example
        // "person_follow_like" or "Follow". Non-string values don't count.
        val isRecommendationNotification = (whyFlag is String) && whyFlag.contains("follow", ignoreCase = true)
        val franchiseId = additionalUsage?.get("franchise_source")
        if (isRecommendationNotification && franchiseId is String) {
            val section = FlipboardManager.instance.currentUser.sections.find {
                Section.matchesRemoteId(it.remoteId, franchiseId)
            }
            // True only when no user section matches the franchise id. A non-string
            // franchise_source, or a non-follow reason, gives false.
            return section == null
        }
        return false
    }
