package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import flipboard.model.FeedItem
import flipboard.service.Section

class SectionTileAdapter(
    private val adapterTileType: TileType,
    private val section2: Section?
) : ListAdapter<FeedItem, DiscoveryCarouselViewHolder>(
    /**
     * Defines how the result set should be updated if the list of feeditems
     * changes due to data being refreshed
     */
    FeedItem.diffUtilItemCallback
) {
    override fun onBindViewHolder(holder: DiscoveryCarouselViewHolder, position: Int) {
        holder.carousel.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiscoveryCarouselViewHolder {
        // viewType is ignored; the tile class is fixed per adapter, so every holder it creates is
        // alike.
        val tile = when (adapterTileType) {
            TileType.STANDARD_SQUARE -> StandardSquareTile(parent.context)
            TileType.TALL -> ImageTileView(parent.context)
        }
        return DiscoveryCarouselViewHolder(tile, section2)
    }
}
