package flipboard.model

import json.BaseModel

/**
 * One entry of an item's commentary as the server sends it: a comment, a like or a share (flip),
 * with the fields of the user who made it.
 */
open class Commentary : BaseModel() {
    var id: String? = null
    var type: String? = null
    var service: String? = null
    var userid: String? = null
    var text: String? = null
    var dateCreated: Long = 0
    var parentId: String? = null
    var canDelete: Boolean = false
    var hidden: Boolean = false
    var replyCount: Int = 0
    var likeCount: Int = 0
    var authorUsername: String? = null
    var authorDisplayName: String? = null
    var authorDescription: String? = null
    var authorImage: Image? = null
    var sectionLinks: List<FeedSectionLink>? = null

    /** Set on the client for a comment shown as the reply it answers. */
    @Transient
    var isResponse: Boolean = false

    val isComment: Boolean
        get() = TYPE_COMMENT == type

    val isLike: Boolean
        get() = TYPE_LIKE == type

    val isShare: Boolean
        get() = TYPE_SHARE == type

    val isFacepile: Boolean
        get() = TYPE_FACEPILE == type

    /** The current user's vote on this comment. */
    var userVoteState: CommentVote = CommentVote.NONE

    /** Same as [userVoteState]. */
    val commentVoteState: CommentVote
        get() = userVoteState

    /** The comments that reply to this one, as the server nests them. */
    var referredByItems: List<Commentary>? = null

    fun findAuthorSectionLink(): FeedSectionLink? = sectionLinks?.firstOrNull { it.isType(FeedSectionLink.TYPE_AUTHOR) }

    fun findMagazineSectionLink(): FeedSectionLink? = sectionLinks?.firstOrNull { it.isType(FeedSectionLink.TYPE_MAGAZINE) }

    companion object {
        const val TYPE_COMMENT = "comment"
        const val TYPE_LIKE = "like"
        const val TYPE_SHARE = "share"
        const val TYPE_FACEPILE = "facepile"
    }

    /** The user's vote on a comment. */
    enum class CommentVote {
        UP, DOWN, NONE
    }
}
