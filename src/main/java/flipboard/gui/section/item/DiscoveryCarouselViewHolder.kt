/*
 * Pairs a suggested tile view with the SuggestedTileBinder that fills it, which adapters reach
 * through carousel.
 */
package flipboard.gui.section.item

import androidx.recyclerview.widget.RecyclerView
import app.feed.SuggestedTileBinder
import flipboard.service.Section

class DiscoveryCarouselViewHolder(tile: SuggestedTileView, section: Section?) :
    RecyclerView.ViewHolder(tile) {
    val carousel = SuggestedTileBinder(tile, section, "discovery_module_carousel")
}
