/*
 * RecyclerView adapter that shows a video list from a flat list of TypedItem rows. Each row's type
 * enum ordinal is its view type, and onCreateViewHolder maps it back to a holder. setItems
 * rebuilds the whole list, addItem appends rows, and binding near the end asks the section to
 * refresh.
 */
package flipboard.activities

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.startup.SectionActions
import items.VideoItem
import app.feed.item.Item2
import flipboard.model.FeedItem
import flipboard.model.toVideoItem

class VideoListAdapter(
        private val actionHandler: SectionActions,
        private val onClickVideo: (Item2<FeedItem>) -> Unit) : RecyclerView.Adapter<SectionViewHolder>() {
    private val items = mutableListOf<TypedItem>()

    override fun getItemCount() = items.size

    /**
     * This ordinal is turned back into the enum with values()[viewType] in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = items[position].type.ordinal

    fun addItem(item: VideoItem<FeedItem>) {
        items.add(VideoRowItem(item))
        notifyItemInserted(items.lastIndex)
    }

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        holder.bind(items[position])
        // Load more when nearing the end of the list
        if (position + 5 >= items.size - 1) {
            actionHandler.refreshSection()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        return when (VideoListItemType.values()[viewType]) {
            VideoListItemType.CURRENT_VIDEO_INFO -> VideoInfoViewHolder(parent, actionHandler)
            VideoListItemType.HEADER -> FeedHeaderViewHolder(parent)
            VideoListItemType.VIDEO_ITEM -> VideoViewHolder(parent, onClickVideo)
            VideoListItemType.NO_MORE_VIDEOS -> NoMoreVideosViewHolder(parent)
        }
    }

    fun setItems(firstItem: FeedItem?, suggestedVideos: List<VideoItem<FeedItem>>, headerTitle: String) {
        items.clear()
        // When toVideoItem returns null, the list starts directly with the header.
        firstItem?.toVideoItem(false)?.let {
            items.add(VideoInfoItem(it))
        }
        items.add(HeaderItem(headerTitle))
        if (suggestedVideos.isEmpty()) {
            items.add(NoMoreVideosItem())
        } else {
            suggestedVideos.forEach {
                items.add(VideoRowItem(it))
            }
        }
        notifyDataSetChanged()
    }
}
