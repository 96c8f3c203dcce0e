package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.commentary3.CommentsAdapter
import app.commentary3.ReplyHandler
import app.messaging.NoOpConsumer
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import util.bindToView
import util.observeOnMain
import util.subscribeOnIo

/**
 * The comments of one item: a list of its commentary threads (see [CommentsAdapter]), fetched on
 * [setup] and again on [reload].
 */
class CommentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val recyclerView = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
    private var adapter: CommentsAdapter? = null
    private var section: Section? = null
    private var item: FeedItem? = null
    private var replyHandler: ReplyHandler? = null
    private var showPreview = false
    private var previewClickListener: OnClickListener? = null
    private var scrollToOwnComment = false

    init {
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Shows the comments of [item] in [section]; [fromUser] is the referrer of the first load. */
    fun setup(section: Section, item: FeedItem, fromUser: String?, replyHandler: ReplyHandler, showPreview: Boolean) {
        this.section = section
        this.item = item
        this.replyHandler = replyHandler
        this.showPreview = showPreview
        replyHandler.setReplyToThread(item)
        reload(fromUser)
    }

    /** Called when the preview of the item is tapped (only shown when setup asked for it). */
    fun setPreviewClickListener(listener: OnClickListener?) {
        previewClickListener = listener
    }

    /** Fetches the item's commentary again and shows it. */
    fun reload(referrer: String?) {
        val item = item ?: return
        val section = section ?: return
        val replyHandler = replyHandler ?: return
        FlipboardManager.instance.flapClient.client.getCommentary(listOf(item.socialActivityId), true)
            .subscribeOnIo().observeOnMain()
            .bindToView(this)
            .doOnNext { result ->
                val current = adapter
                if (current == null) {
                    adapter = CommentsAdapter(this, context, section, item, result.items, replyHandler, referrer).also {
                        recyclerView.adapter = it
                    }
                } else {
                    current.updateFeedItem(item, result.items, referrer)
                    current.notifyDataSetChanged()
                }
                if (scrollToOwnComment) {
                    scrollToOwnComment = false
                    adapter?.findLastOwnCommentIndex()?.takeIf { it >= 0 }?.let { recyclerView.scrollToPosition(it) }
                }
            }
            .subscribe(NoOpConsumer())
    }

    /** After the user's comment went through: the list is fetched again and the new comment shown. */
    fun setCommentPosted(posted: Boolean, fromUser: String?) {
        if (!posted) return
        scrollToOwnComment = true
        reload(fromUser)
    }

    companion object {
        /** The comment being written when the screen went away, restored when it comes back. */
        @JvmStatic
        var commentCache: CommentCache? = null
    }

    class CommentCache(val item: FeedItem, val text: String, val replyItem: FeedItem?)
}
