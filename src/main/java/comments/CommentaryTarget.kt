package comments

import app.commentary.FlipAttribution
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The item whose commentary (comments, likes, flips) is shown and posted to.
 *
 * [socialId] is the id the social endpoints know the item by (also read as [commentaryId]),
 * [itemId] the feed item id and [cacheKey] the key of the item's section in the feed cache; the
 * usage events and item refreshes take the pair as item key and item source. [commentId] is set
 * when the item itself is a comment. [service] is the service the user must be signed in to for
 * commenting, [authorId] the item's author. [isPaged] tells whether the thread is loaded page by
 * page (the server pages it) rather than all at once. [attribution] is the flip attribution shown
 * above the thread, if the item was flipped.
 */
@Serializable
data class CommentaryTarget(
    val socialId: String,
    val itemId: String,
    val cacheKey: String,
    val service: String,
    val authorId: String,
    val commentId: String? = null,
    val method: String? = null,
    val navFrom: String? = null,
    private val paged: Boolean = false,
    @Transient val attribution: FlipAttribution? = null,
) {
    val commentaryId: String
        get() = socialId

    val itemKey: String
        get() = itemId

    val itemSource: String
        get() = cacheKey

    fun isPaged(): Boolean = paged
}
