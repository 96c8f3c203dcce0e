/*
 * Shows a titled grid of four fixed suggested tiles, which are looked up once during init. bind
 * sets the title and pairs the module's items with the tiles in order, and it binds each pair
 * through SuggestedTileBinder.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import util.RxUtils
import res.LayoutIds
import res.ViewIds
import app.feed.SuggestedTileBinder

class DiscoveryModuleGrid @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseModuleView(context, attrs, defStyleAttr) {

    private val itemView: View
    private val titleView: TextView
    private val tiles: List<SuggestedTileView>

    init {
        itemView = LayoutInflater.from(context).inflate(LayoutIds.discovery_module_grid, this)
        titleView = itemView.findViewById(ViewIds.discovery_module_grid_title)

        // The list order sets which item each tile receives during zip.
        tiles = listOf(
            itemView.findViewById(ViewIds.discovery_module_grid_tile_one),
            itemView.findViewById(ViewIds.discovery_module_grid_tile_two),
            itemView.findViewById(ViewIds.discovery_module_grid_tile_three),
            itemView.findViewById(ViewIds.discovery_module_grid_tile_four)
        )
    }

    public override fun bind() {
        RxUtils.setText(titleView, item.title)

        // A null items list leaves every tile as it was.
        feedItem.items?.let {
            // zip stops at the shorter list. Six items fill all four tiles and drop the last two,
            // while two items fill only the first two tiles and leave the others untouched.
            it.zip(tiles)
                .forEach {
                    val item = it.first
                    val tile = it.second
                    SuggestedTileBinder(tile, section, "discovery_module_grid").bind(item)
                }
        }
    }
}
