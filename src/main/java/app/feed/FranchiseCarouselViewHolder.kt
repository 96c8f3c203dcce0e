/*
 * Binds a franchise carousel item into a view holder that shows a title, a description and a
 * horizontal list of its items. bind stores the section and the item list, and the inner adapter
 * reads both for its count, its child holders and each binding, so bind must run before the list
 * lays out. The adapter passes one shared square-card flag to every child it binds. Gutter spacing
 * comes from a dimension resource that is read lazily, once.
 */
package app.feed

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.item.Item2
import app.feed.item.SectionItem
import res.DimenRes
import res.LayoutIds
import res.ViewIds
import app.startup.SectionActions
import util.RxUtils
import flipboard.model.FeedItem
import flipboard.service.Section

class FranchiseCarouselViewHolder(
    parent: ViewGroup,
    private val actionHandler: SectionActions
) :
    BaseItemViewHolder(
        LayoutInflater.from(parent.context).inflate(
            LayoutIds.franchise_carousel,
            parent,
            false
        )
    ) {

    /**
     * Resolved on first use only, then cached for every later offset calculation.
     */
    private val gutterSizeProvider =
        lazy { itemView.context.resources.getDimensionPixelSize(DimenRes.carousel_item_spacing) }
    private lateinit var section: Section
    private lateinit var sectionLinkItems: List<Item2<FeedItem>>
    private val adapter = SectionLinkAdapter()
    private val titleView: TextView = itemView.findViewById(ViewIds.franchise_carousel_title)
    private val descriptionView: TextView = itemView.findViewById(ViewIds.franchise_carousel_description)
    private val recyclerView: RecyclerView = itemView.findViewById(ViewIds.franchise_carousel_item_list)

    init {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // The first child also gets a leading gutter, so with a gutter of g the row starts
                // with g and every item is followed by g.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = computeGutterSize()
                }
                outRect.right = computeGutterSize()
            }
        })
    }

    private fun computeGutterSize() = gutterSizeProvider.value

    override fun bind(packageItem: PackageItem, section: Section) {
        this.section = section
        packageItem as FranchiseCarouselItem
        RxUtils.setTextOrGone(titleView, packageItem.title)
        RxUtils.setTextOrGone(descriptionView, packageItem.text)
        sectionLinkItems = (packageItem as ItemListProvider).items
        // True if any single item is a profile or topic section link, and then every card in the
        // carousel is bound as square, not only those items.
        adapter.empty = sectionLinkItems.any {
            it is SectionItem<*> && (it.sectionLink.sectionType == "profile" || it.sectionLink.sectionType == "topic")
        }
        adapter.notifyDataSetChanged()
    }

    inner class SectionLinkAdapter : RecyclerView.Adapter<CarouselItemViewHolder>() {
        var empty = false

        override fun getItemCount(): Int {
            return sectionLinkItems.size
        }

        override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) {
            holder.bindFeedItem(sectionLinkItems[position], actionHandler, cardSquare = empty, usageFrom = "ngl_carousel")
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselItemViewHolder {
            return CarouselItemViewHolder.create(section, parent)
        }
    }
}
