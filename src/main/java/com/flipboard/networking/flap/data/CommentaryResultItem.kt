/*
 * Serializable record of commentary on one entry: an id, a key for its comments page, a comment
 * count and a list of possibly null Items. Every field defaults to null, so input lacking any of
 * these keys still decodes.
 */
package com.flipboard.networking.flap.data

import com.flipboard.networking.flap.response.Item
import kotlinx.serialization.Serializable

@Serializable
class CommentaryResultItem(
        private val id: String? = null,
        val commentsPageKey: String? = null,
        val commentCount: Int? = null,
        val commentary: List<Item?>? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other !is CommentaryResultItem) return false
        // The private id still takes part in equality and hashing.
        if (id != other.id) return false
        if (commentsPageKey != other.commentsPageKey) return false
        if (commentCount != other.commentCount) return false
        if (commentary != other.commentary) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines all four fields in equals order with the usual multiplier of 31; each null
        // field contributes 0.
        var result = id?.hashCode() ?: 0
        result = 31 * result + (commentsPageKey?.hashCode() ?: 0)
        result = 31 * result + (commentCount?.hashCode() ?: 0)
        result = 31 * result + (commentary?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CommentaryResultItem(id=$id, commentsPageKey=$commentsPageKey, commentCount=$commentCount, commentary=$commentary)"
    }
}
