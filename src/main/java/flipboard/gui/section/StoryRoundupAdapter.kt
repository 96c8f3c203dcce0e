/*
 * Feeds a RecyclerView with one header row followed by one row per story in the list.
 * getItemViewType puts the header at position 0, and onCreateViewHolder inflates the matching
 * holder. onBindViewHolder fills only story rows, and it shifts each adapter position back by
 * ITEM_OFFSET to index into items. Tapping a row's similar-story view opens that story through
 * ItemNavigator and records the tap with UsageTracker.
 */
package flipboard.gui.section

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.bindHolderView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import usage.UsageTracker
import util.findActivity
import res.LayoutIds
import res.ViewIds

class StoryRoundupAdapter(
    private val context: Context,
    private val section: Section,
    private val items: List<FeedItem>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class StoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutIds.story_roundup_item, parent, false)
    ) {
        val storyTitle: TextView by bindHolderView(ViewIds.story_title)

        val storyPublisher: TextView by bindHolderView(ViewIds.story_publisher)

        val similarStoryView: View by bindHolderView(ViewIds.similar_story_view)
    }

    class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutIds.story_roundup_header, parent, false)
    )

    override fun getItemViewType(position: Int): Int {
        return if (position == HEADER_INDEX) TYPE_HEADER else TYPE_ITEM
    }

    override fun getItemCount(): Int {
        // The extra row is the header, so an empty list still shows one row, and three stories
        // give four rows.
        return items.size + ITEM_OFFSET
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_HEADER) {
            HeaderViewHolder(parent)
        } else {
            StoryViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header holders fail this check and are left as inflated, because the header layout gets
        // no data.
        if (holder is StoryViewHolder) {
            // Position 0 is always the header, so the index is never negative; position 3 reads
            // items[2].
            val index = position - ITEM_OFFSET
            val storyItem = items[index]

            holder.storyTitle.text = storyItem.strippedTitle

            // Titles pointing at a CDN host are not usable as a publisher name
            var publisherName: String? =
                storyItem.authorSectionLink?.title?.takeUnless { it.contains("cdn.flipboard.com") }
            // A null here covers both a missing link title and a title with a CDN host, and both
            // cases fall back to AvatarDrawables.
            if (publisherName == null) {
                publisherName = AvatarDrawables.getPublisherName(storyItem)
            }
            holder.storyPublisher.text = publisherName

            // The lambda captures this bind's storyItem and index, so a recycled holder gets a new
            // listener each time it is bound.
            holder.similarStoryView.setOnClickListener {
                // When toValidItem yields null, no navigation happens, but the tap below is still
                // tracked.
                storyItem
                    .toValidItem()?.let { validItem ->
                        ItemNavigator.dispatch(
                            validItem, section, index + 1, holder.similarStoryView.findActivity(), false,
                            holder.similarStoryView, "story_roundup"
                        )
                    }
                UsageTracker.trackItemTap(section, storyItem, position)
            }
        }
    }

    /**
     * HEADER_INDEX and ITEM_OFFSET must agree, because the header takes slot 0 and stories start
     * at slot 1.
     */
    private companion object {
        private const val ITEM_OFFSET = 1
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
        private const val HEADER_INDEX = 0
    }
}
