package flipboard.model

import json.BaseModel

/**
 * The answer of the activity and commentary calls: one [Item] per asked-for item id.
 */
class CommentaryResult<T>(var items: List<Item<T>> = emptyList()) : BaseModel() {

    /**
     * The social activity of one item: its counts and the comment, like and share entries.
     * [ttl] is how many seconds the entry may be used before it is fetched again.
     */
    class Item<T>(
        var id: String? = null,
        var commentary: MutableList<Commentary> = ArrayList(),
        var commentCount: Int = 0,
        var likeCount: Int = 0,
        var shareCount: Int = 0,
        var canComment: Boolean = true,
        var commentsPageKey: String? = null,
        var item: T? = null,
        var ttl: Int = 0
    ) : BaseModel() {

        /** The metrics (followers, magazines...) of a profile or magazine item; null when not sent. */
        var profileMetrics: List<Metric>? = null

        /** The like count shown on the item's action bar. */
        fun likeCount(isSpecialSection: Boolean): Int = likeCount

        /** The comment count shown on the item's action bar. */
        fun commentCount(): Int = commentCount

        /** The share (flip) count shown on the item's action bar. */
        fun shareCount(isSpecialSection: Boolean): Int = shareCount

        /**
         * Adds or removes the like of the given account. Returns whether anything changed: liking
         * twice or unliking what was not liked changes nothing.
         */
        fun setLiked(liked: Boolean, service: String?, serviceId: String?, screenname: String?, name: String?, profileImageUrl: String?): Boolean {
            val wasLiked = isLiked(service, serviceId)
            if (liked == wasLiked) {
                return false
            }
            if (liked) {
                commentary.add(entry(Commentary.TYPE_LIKE, service, serviceId, screenname, name, profileImageUrl))
                likeCount++
            } else {
                commentary.removeAll { it.isLike && it.service == service && it.userid == serviceId }
                likeCount = (likeCount - 1).coerceAtLeast(0)
            }
            return true
        }

        fun isLiked(service: String?, serviceId: String?): Boolean =
            commentary.any { it.isLike && it.service == service && it.userid == serviceId }

        /** Records a share (flip) by the given account. */
        fun setShared(service: String?, serviceId: String?, screenname: String?, name: String?, profileImageUrl: String?) {
            commentary.add(entry(Commentary.TYPE_SHARE, service, serviceId, screenname, name, profileImageUrl))
            shareCount++
        }

        /** Whether [other] holds other counts or other entries than this. */
        fun hasChanged(other: Item<T>): Boolean =
            commentCount != other.commentCount || likeCount != other.likeCount || shareCount != other.shareCount ||
                commentary.map { it.id } != other.commentary.map { it.id }

        /**
         * The newer activity [other] with this one's id and item where it has none; its counts and
         * entries replace these.
         */
        fun mergeInto(other: Item<T>): Item<T> {
            if (other.id == null) {
                other.id = id
            }
            if (other.item == null) {
                other.item = item
            }
            return other
        }

        /** Drops [comment] from the entries; a removed comment counts one fewer. */
        fun removeComment(comment: Commentary) {
            if (commentary.remove(comment) && comment.isComment) {
                commentCount = (commentCount - 1).coerceAtLeast(0)
            }
        }

        private fun entry(type: String, service: String?, serviceId: String?, screenname: String?, name: String?, profileImageUrl: String?): Commentary =
            Commentary().apply {
                this.type = type
                this.service = service
                this.userid = serviceId
                this.authorUsername = screenname
                this.authorDisplayName = name
                this.authorImage = profileImageUrl?.let { Image(null, null, null, null, it, null) }
                this.dateCreated = System.currentTimeMillis() / 1000
            }
    }
}
