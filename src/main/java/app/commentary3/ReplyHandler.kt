/*
 * Holds the current reply target, shared between the comment rows and the mention editor: a feed
 * item, an optional comment and a mode. setReplyToComment and setReplyToThread are the only
 * writers, and each sets all three values together. searchMentions reads replyItem, so mention
 * suggestions always come from the commentary of the current target.
 */
package app.commentary3

import android.content.Context
import dk.matchesSearchTerm
import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import res.DimenRes
import res.StringIds
import io.reactivex.rxjava3.core.Observable

class ReplyHandler(val editText: FLMentionEditText?) {

    var replyItem: FeedItem? = null
        private set

    var replyComment: Commentary? = null
        private set

    var replyMode: ReplyTarget = ReplyTarget.REPLY_TO_THREAD
        private set

    /**
     * Emits one suggestion per "comment" entry whose author matches. Authors are not deduplicated,
     * so an author with three comments appears three times. Without a reply item or its
     * commentary, the result is empty.
     */
    fun searchMentions(context: Context, searchTerm: String): Observable<SearchResultItem> {
        val replyItem = replyItem
        val commentary = replyItem?.commentary?.commentary

        var ret: Observable<SearchResultItem>? = null
        if (replyItem != null && commentary != null) {
            // Drop the leading mention character before matching author names
            val author = searchTerm.substring(1, searchTerm.length)

            // The avatar size is looked up once per search and reused for every suggestion's
            // best-fit image URL.
            val avatarSize = context.resources.getDimensionPixelSize(DimenRes.mention_avatar_size)

            ret = Observable.fromIterable(commentary)
                    .filter { it.type == "comment" && it.authorDisplayName.matchesSearchTerm(author, true) }
                    .map {
                        SearchResultItem().apply {
                            userid = it.userid
                            title = it.authorDisplayName
                            feedType = SearchResultItem.FEED_TYPE_PROFILE
                            description = context.resources.getString(StringIds.reply)
                            it.authorImage?.let { authorImage ->
                                imageURL = authorImage.getBestFitUrl(avatarSize, avatarSize)
                            }
                        }
                    }
        }

        return ret ?: Observable.empty()
    }

    fun setReplyToComment(feedItem: FeedItem, comment: Commentary) {
        this.replyItem = feedItem
        this.replyComment = comment
        this.replyMode = ReplyTarget.REPLY_TO_COMMENT
    }

    /**
     * replyComment is cleared here, so a thread reply never carries a comment left from an earlier
     * target.
     */
    fun setReplyToThread(replyItem: FeedItem?) {
        this.replyItem = replyItem
        this.replyComment = null
        this.replyMode = ReplyTarget.REPLY_TO_THREAD
    }

}
