/*
 * Shows one home-screen row as a horizontal RecyclerView of media cards. bind copies a
 * CarouselItemRow's items into a list shared with the inner adapter and the spacing decoration,
 * then records the section id. The adapter gives every position the holder's own view type and
 * inflates the large or small card layout from it. Each card fills its image, titles, duration,
 * optional publisher image and timestamp, and on click reports its item and the row's section id
 * to the event handler.
 */
package flipboard.tv

import android.graphics.Rect
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.tv.HomeContentAdapter.Companion.ViewType
import flipboard.util.ImageLoader
import app.feed.item.MediaItem
import res.DimenRes
import res.LayoutIds
import res.ViewIds
import app.util.DurationUtil
import util.RxUtils

internal class CarouselRowHolder(
    parent: ViewGroup,
    private val eventHandler: HomeView.EventHandler,
    private val viewType: HomeContentAdapter.Companion.ViewType,
    recyclerView: RecyclerView = RecyclerView(parent.context)
) :
    RowViewHolder(recyclerView) {

    private val adapter = CarouselAdapter()
    /**
     * Cleared and refilled in place by bind, never replaced, so the adapter and the item
     * decoration always read the current contents.
     */
    private val items = mutableListOf<MediaItem<FeedItem>>()

    /**
     * Resolved on first use, during the first decoration pass: ITEM_CAROUSEL_LARGE uses the large
     * spacing dimension, and every other type uses the small one.
     */
    private val itemSpacing: Int by lazy {
        val resName = if (viewType == ViewType.ITEM_CAROUSEL_LARGE) {
            DimenRes.CAROUSEL_SPACING_LARGE
        } else {
            DimenRes.CAROUSEL_SPACING_SMALL
        }
        itemView.context.resources.getDimensionPixelSize(resName)
    }

    private lateinit var sectionId: String

    init {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = adapter
        // Adds spacing before the first item and after the last one.
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Only the ends are padded, and middle items get no offset here. With a single
                // item, position 0 matches the first branch, so it gets only the leading space.
                when (parent.getChildAdapterPosition(view)) {
                    0 -> outRect.set(itemSpacing, 0, 0, 0)
                    items.lastIndex -> outRect.set(0, 0, itemSpacing, 0)
                }
            }
        })
    }

    override fun bind(item: RowItem) {
        val carouselRow = item as CarouselItemRow
        items.clear()
        items.addAll(carouselRow.items)
        adapter.notifyDataSetChanged()
        // The click listener reads this field only at tap time, so a card tapped after bind
        // reports this row's id.
        sectionId = carouselRow.sectionId
    }

    /**
     * Only the two carousel types have layouts; any other type throws IllegalArgumentException.
     */
    fun createViewHolder(
        viewType: ViewType,
        parent: ViewGroup
    ): CarouselItemViewHolder {
        val layoutId: Int = when (viewType) {
            ViewType.ITEM_CAROUSEL_LARGE -> LayoutIds.CAROUSEL_ITEM_LARGE
            ViewType.ITEM_CAROUSEL_SMALL -> LayoutIds.CAROUSEL_ITEM_SMALL
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }

        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return CarouselItemViewHolder(view)
    }

    inner class CarouselAdapter : RecyclerView.Adapter<CarouselItemViewHolder>() {
        override fun getItemCount() = items.size
        /**
         * Every card in a row shares the holder's view type. Its ordinal passes through
         * RecyclerView and is turned back into the enum in onCreateViewHolder.
         */
        override fun getItemViewType(position: Int) = this@CarouselRowHolder.viewType.ordinal

        override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselItemViewHolder {
            val type = ViewType.values()[viewType]
            return when (type) {
                ViewType.ITEM_CAROUSEL_LARGE,
                ViewType.ITEM_CAROUSEL_SMALL -> createViewHolder(type, parent)
                else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
            }
        }
    }

    inner class CarouselItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Set in bind and read by the click listener, so a card must be bound before it is
         * clicked.
         */
        private lateinit var videoItem: MediaItem<FeedItem>

        private val image: FLMediaView = itemView.findViewById(ViewIds.CAROUSEL_IMAGE)
        private val title: TextView = itemView.findViewById(ViewIds.CAROUSEL_TITLE)
        private val duration: TextView = itemView.findViewById(ViewIds.CAROUSEL_DURATION)
        private val publisherTitle: TextView = itemView.findViewById(ViewIds.CAROUSEL_PUBLISHER_TITLE)
        /**
         * Nullable because a card layout may lack these views; findViewById then returns null and
         * bind skips them.
         */
        private val publisherImage: FLMediaView? = itemView.findViewById(ViewIds.CAROUSEL_PUBLISHER_IMAGE)
        private val timestamp: TextView? = itemView.findViewById(ViewIds.CAROUSEL_TIMESTAMP)

        init {
            itemView.setOnClickListener {
                eventHandler.onItemClicked(videoItem, this@CarouselRowHolder.sectionId, it)
            }
        }

        fun bind(item: MediaItem<FeedItem>) {
            this.videoItem = item

            val context = itemView.context

            ImageLoader.createRequestFactory(context)
                .fromValidImage(item.image)
                .intoMediaView(image)

            title.text = item.title
            publisherTitle.text = item.authorLink?.title

            // publishedAt is read as a count of seconds and formatted as elapsed time, so 125
            // becomes 02:05 and 3725 becomes 1:02:05. A null value stays null, and the label is
            // then hidden.
            val formatted = item.publishedAt?.toLong()?.let { DateUtils.formatElapsedTime(it) }

            if (formatted.isNullOrBlank()) {
                duration.visibility = View.GONE
            } else {
                duration.visibility = View.VISIBLE
                duration.text = formatted
            }

            publisherImage?.let {
                // The publisher image is loaded at original size only when the author link has
                // one; otherwise the view is removed from the layout.
                if (item.authorLink?.image != null) {
                    it.visibility = View.VISIBLE
                    item.authorLink?.image.let { image ->
                        ImageLoader.createRequestFactory(itemView.context)
                            .resizeToOriginal()
                            .fromValidImage(image)
                            .intoMediaView(it)
                    }
                } else {
                    it.visibility = View.GONE
                }
            }

            timestamp?.let {
                // DurationUtil formats the text only when the item has a timestamp; otherwise null
                // is passed.
                RxUtils.setTextOrGone(
                    it,
                    item.timestamp?.let { ts -> DurationUtil.format(ts, itemView.context, false) }
                )
            }
        }
    }
}
