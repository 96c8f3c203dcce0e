/*
 * Binds a SectionGridRow into three fixed tiles, each with an image and a title. bind stores the
 * row's links and fills tile i from link i. Each tile's click listener is set once in init. It
 * reads the link at its index from the list bound most recently and passes it to the event
 * handler.
 */
package flipboard.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.FLMediaView
import flipboard.util.ImageLoader
import res.LayoutIds
import res.ViewIds

internal class SectionGridRowHolder(parent: ViewGroup, eventHandler: HomeView.EventHandler) :
    RowViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.SECTION_GRID_ROW, parent, false)) {

    companion object {
        const val MAX_TILES = 8
    }

    private lateinit var sectionLinks: List<ValidSectionLink>

    private val tileViews: List<View> = listOf(
        itemView.findViewById(ViewIds.SECTION_GRID_TILE_1),
        itemView.findViewById(ViewIds.SECTION_GRID_TILE_2),
        itemView.findViewById(ViewIds.SECTION_GRID_TILE_3)
    )
    /**
     * tileViews, tileImages and tileTitles are parallel lists, so index i in each belongs to the
     * same tile.
     */
    private val tileImages: List<FLMediaView> = listOf(
        itemView.findViewById(ViewIds.SECTION_GRID_IMAGE_1),
        itemView.findViewById(ViewIds.SECTION_GRID_IMAGE_2),
        itemView.findViewById(ViewIds.SECTION_GRID_IMAGE_3)
    )
    private val tileTitles: List<TextView> = listOf(
        itemView.findViewById(ViewIds.SECTION_GRID_TITLE_1),
        itemView.findViewById(ViewIds.SECTION_GRID_TITLE_2),
        itemView.findViewById(ViewIds.SECTION_GRID_TITLE_3)
    )


    init {
        tileViews.forEachIndexed { index, view ->
            view.setOnClickListener {
                // getOrNull makes a tap on a tile with no link do nothing.
                sectionLinks.getOrNull(index)?.let { sectionLink ->
                    eventHandler.onSectionLinkClicked(sectionLink)
                }
            }
        }
    }

    override fun bind(item: RowItem) {
        sectionLinks = (item as SectionGridRow).sectionLinks

        (0 until 3).forEach { index ->
            val link = sectionLinks.getOrNull(index)
            // Links past the third are ignored. With one link, tiles two and three are set GONE
            // and take no space in the layout.
            if (link != null) {
                tileViews[index].visibility = View.VISIBLE

                ImageLoader.createRequestFactory(itemView.context)
                    .fromValidImage(link.image)
                    .intoMediaView(tileImages[index])

                tileTitles[index].text = link.title
            } else {
                tileViews[index].visibility = View.GONE
            }
        }
    }
}
