/*
 * Builds a vertical RecyclerView that lists the playable videos following the current item in a
 * section's feed, under a "more from" header. The list is rebuilt from the section's items
 * whenever a full fetch ends or showItem changes the current item, while items from load-more
 * pages are appended one at a time. subscribe must be called for those section events to reach the
 * list, and unsubscribe disposes that stream. Clicking a row opens the video through onClickVideo,
 * which the adapter calls back.
 */
package flipboard.activities

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.item.Item2
import app.feed.item.VideoItem
import flipboard.model.FeedItem
import flipboard.model.toVideoItem
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import res.ColorRes2
import res.DimenRes
import res.StringIds
import app.messaging.NoOpConsumer
import app.startup.SectionActions
import app.startup.VideoIntents
import app.startup.VideoSourceManager
import util.bindToView
import dk.StringFormatter
import flipboard.model.nullIfBlank
import util.observeOnMain
import util.resolveColor
import io.reactivex.rxjava3.disposables.Disposable

class RelatedVideosView(
    private val activity: FlipboardActivity,
    private val originSection: Section,
    private val section: Section?,
    private val navFrom: String,
    private var currentItem: FeedItem?
) {

    /**
     * Videos come from the explicit section when one is given, else from the section the player
     * was opened from.
     */
    private val feedSection: Section = if (section != null) section else originSection
    private var subscription: Disposable? = null
    private val actionHandler: SectionActions
    private val adapter: VideoListAdapter
    val recyclerView: RecyclerView

    private inner class SpacingDecoration : RecyclerView.ItemDecoration() {
        private val dividerPaint: Paint
        /**
         * Gap in pixels used both as the top offset of rows and as the height of the divider drawn
         * in that gap.
         */
        private val spacing: Int = activity.resources.getDimensionPixelSize(DimenRes.item_spacing)

        init {
            dividerPaint = Paint()
            dividerPaint.setColor(activity.resolveColor(ColorRes2.divider))
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Adapter position 0 gets no top offset so the list starts flush; every later row is
            // pushed down by spacing.
            val top = if (parent.getChildAdapterPosition(view) == 0) 0 else spacing
            outRect.set(0, top, 0, 0)
        }

        // Draws a divider above every child except the first one
        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val width = parent.width.toFloat()
            val childCount = parent.childCount

            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)
                val position = parent.getChildAdapterPosition(child)

                if (position > 0) {
                    val bottom = child.top
                    val params = child.layoutParams as ViewGroup.MarginLayoutParams
                    // The divider fills the spacing gap just above the child's top margin; with
                    // child.top 300 and topMargin 10 it spans from 290 minus spacing to 290.
                    val top = bottom - params.topMargin
                    canvas.drawRect(0f, (top - spacing).toFloat(), width, top.toFloat(), dividerPaint)
                }
            }
        }
    }

    init {
        recyclerView = RecyclerView(activity)
        // -1 is MATCH_PARENT in both dimensions.
        recyclerView.setLayoutParams(LinearLayout.LayoutParams(-1, -1))
        recyclerView.setBackgroundColor(activity.resolveColor(ColorRes2.list_background))
        // Orientation 1 is vertical, and false keeps the list in normal, non-reversed order.
        recyclerView.setLayoutManager(LinearLayoutManager(activity, 1, false))
        recyclerView.addItemDecoration(SpacingDecoration())
        actionHandler = SectionActions(
            activity, null, feedSection,
            null, null, null, recyclerView, null,
            "media_player", null)
        // The adapter calls onClickVideo for each tapped row.
        adapter = VideoListAdapter(actionHandler, ::onClickVideo)
        recyclerView.setAdapter(adapter)
    }

    private fun onClickVideo(item: Item2<FeedItem>) {
        VideoIntents.openVideo(activity, originSection.remoteId, section?.remoteId, item.label,
                item.feedItem, item.feedItem.videoUrl, navFrom, true, true,
                UsageEvent.PlaybackStartMethodData.item.name)
    }

    // Lists the playable, non-muted videos that follow the current item
    private fun refreshVideoList() {
        // Group items contribute their child items in place of themselves, so the search below
        // works on individual stories.
        val allItems = feedSection.items.flatMap { if (it.items != null) it.items!! else listOf(it) }
        // If the current item is not found, indexOf returns -1 and the sublist starts at 0, so the
        // whole feed is listed; if it is last, the list is empty.
        val currentIndex = allItems.indexOf(currentItem)
        val relatedItems = allItems.subList(currentIndex + 1, allItems.size)
        // Muted items and items that are not playable videos are dropped.
        val items = relatedItems
                .map {
                    if (!feedSection.isMuted(it)) {
                        toPlayableVideo(it)
                    } else null
                }
                .filterNotNull()
        // A null or blank section title falls back to the generic more-videos string.
        val headerTitle = feedSection.title
                ?.nullIfBlank()
                ?.let { title -> StringFormatter.format(activity.getString(StringIds.more_from_format), title) }
                ?: activity.getString(StringIds.more_videos)
        adapter.setItems(currentItem, items, headerTitle)
    }

    /**
     * Returns null unless the item converts to a VideoItem whose source domain is not
     * "youtube.com" and whose URL and embed code pass VideoSourceManager.isAllowedVideo.
     */
    private fun toPlayableVideo(item: FeedItem): VideoItem<FeedItem>? {
        return (item.toVideoItem(false) as? VideoItem<FeedItem>)
                ?.takeIf {
                    it.core.sourceDomain != "youtube.com" && VideoSourceManager.isAllowedVideo(
                        Uri.parse(
                            it.videoUrl
                        ), it.embedCode)
                }
    }

    /**
     * With no items yet, a refresh is started instead; its FetchEnded event then builds the list
     * through the subscription in subscribe.
     */
    private fun loadOrRefresh() {
        if (feedSection.items.isNotEmpty()) {
            refreshVideoList()
        } else {
            FeedUpdater.refreshSection(feedSection, false, false)
        }
    }

    fun subscribe() {
        subscription = feedSection.stateEvents.events().observeOnMain()
                .doOnNext {
                    when (it) {
                        is Section.SectionItemEvent.ItemEmitted -> {
                            // Items of further loaded pages are appended to the list
                            if (it.isLoadMore) {
                                val item = it.item
                                // Load-more items skip the ordering check of refreshVideoList;
                                // only muted items and the current item itself are left out, and
                                // groups are expanded into their children.
                                if (!feedSection.isMuted(item) && item != currentItem) {
                                    (item.items ?: listOf(item))
                                            .mapNotNull {
                                                toPlayableVideo(it)
                                            }
                                            .forEach { adapter.addItem(it) }
                                }
                            }
                        }
                        is Section.SectionItemEvent.FetchEnded -> {
                            // A full fetch rebuilds the whole list, since the load-more path
                            // already appended its items.
                            if (!it.isLoadMore) {
                                refreshVideoList()
                            }
                        }
                    }
                }
                .bindToView(recyclerView)
                .subscribeWith(NoOpConsumer())
        // Runs after the subscription is set up, so the FetchEnded of a refresh it starts is not
        // missed.
        loadOrRefresh()
    }

    fun unsubscribe() {
        subscription?.dispose()
    }

    /**
     * Rebuilds the list around the new item, or starts a refresh if the section is empty, then
     * scrolls back to the top.
     */
    fun showItem(item: FeedItem?) {
        currentItem = item
        loadOrRefresh()
        recyclerView.scrollToPosition(0)
    }

}
