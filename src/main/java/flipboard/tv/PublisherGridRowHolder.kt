/*
 * Binds a PublisherGridRow into four fixed tiles, each with an image and a title. bind stores the
 * row's links and fills each tile from the link at the same index. Each tile's click listener is
 * set once in init. It looks up the link at its own index in the list bound last and passes it to
 * the event handler, and getOrNull makes a tap on an empty tile do nothing.
 */
package flipboard.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import flipboard.util.ImageLoader
import res.LayoutIds
import res.ViewIds

internal class PublisherGridRowHolder(parent: ViewGroup, eventHandler: HomeView.EventHandler) :
    RowViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.PUBLISHER_GRID_ROW, parent, false)) {

    companion object {
        const val MAX_TILES = 8
    }

    private lateinit var sectionLinks: List<ValidSectionLink>

    private val tileViews: List<View> = listOf(
        itemView.findViewById(ViewIds.PUBLISHER_GRID_TILE_1),
        itemView.findViewById(ViewIds.PUBLISHER_GRID_TILE_2),
        itemView.findViewById(ViewIds.PUBLISHER_GRID_TILE_3),
        itemView.findViewById(ViewIds.PUBLISHER_GRID_TILE_4)
    )
    /**
     * Each tile holds its image and title under the same ids, so these lists line up with
     * tileViews by index.
     */
    private val tileImageViews = tileViews.map { view -> view.findViewById<ImageView>(ViewIds.PUBLISHER_GRID_TILE_IMAGE) }
    private val tileTitleViews = tileViews.map { view -> view.findViewById<TextView>(ViewIds.PUBLISHER_GRID_TILE_TITLE) }


    init {
        tileViews.forEachIndexed { index, view ->
            view.setOnClickListener {
                sectionLinks.getOrNull(index)?.let { sectionLink ->
                    eventHandler.onSectionLinkClicked(sectionLink)
                }
            }
        }
    }

    override fun bind(item: RowItem) {
        sectionLinks = (item as PublisherGridRow).sectionLinks

        (0 until 4).forEach { index ->
            val link = sectionLinks.getOrNull(index)
            // Only the first four links are shown. With two links, tiles three and four are made
            // INVISIBLE and keep their space, so the grid does not shift.
            if (link != null) {
                tileViews[index].visibility = View.VISIBLE

                ImageLoader.createRequestFactory(itemView.context)
                    .fromValidImage(link.image)
                    .into(tileImageViews[index])

                tileTitleViews[index].text = link.title
            } else {
                tileViews[index].visibility = View.INVISIBLE
            }
        }
    }
}
