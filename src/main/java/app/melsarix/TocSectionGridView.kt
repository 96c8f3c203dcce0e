/*
 * Shows a list of TocSection values as a vertical grid of MelsaRixItemView tiles and passes taps
 * to onClickSection. The column count is fixed once at construction. setSections swaps the shared
 * items list and rebinds every tile. Each view holder keeps the item it was last bound to so that
 * a click reports the right section.
 */
package app.melsarix

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.MelsaRixItemView
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import res.DimenRes

internal class TocSectionGridView(context: Context, private val onClickSection: (TocSection) -> Unit) {

    val recyclerView = RecyclerView(context)
    private val adapter = SectionAdapter()
    private val items = ArrayList<TocSectionHolder>()

    init {
        // Number of columns that fit into the available width
        val columns = (if (FlipboardManager.instance.isTabletMode) {
            context.resources.getDimensionPixelSize(DimenRes.gridTabletWidth)
        } else {
            context.resources.displayMetrics.widthPixels
        }) / context.resources.getDimensionPixelSize(DimenRes.gridItemWidth)

        // Columns come from integer division. A width of 1080 px and an item width of 360 px give
        // 3 columns; 1000 px gives 2.
        recyclerView.layoutManager = GridLayoutManager(context, columns, GridLayoutManager.VERTICAL, false)
        recyclerView.addItemDecoration(GridSpacingItemDecoration(context, columns))
        recyclerView.adapter = adapter
    }

    fun scrollToTop() = recyclerView.scrollToPosition(0)

    fun setSections(tocSections: List<TocSection>) {
        items.clear()
        items.addAll(tocSections.map { TocSectionHolder(it) })
        // The whole list is replaced, so every visible tile is rebound rather than diffed.
        adapter.notifyDataSetChanged()
    }

    private inner class SectionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is SectionViewHolder) {
                // onCreateViewHolder only creates SectionViewHolder, so this check always passes.
                holder.bind(items[position], position)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = SectionViewHolder(parent)
    }

    private inner class SectionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MelsaRixItemView(parent.context)) {

        private val tile = itemView as MelsaRixItemView
        /**
         * Set in bind before the tile is shown. The click listener reads this field, so a recycled
         * tile reports its current section.
         */
        private lateinit var item: TocSectionHolder

        init {
            tile.setOnClickListener { onClickSection.invoke(item.tocSection) }
        }

        fun bind(item: TocSectionHolder, position: Int) {
            this.item = item

            // Tile colors cycle by position
            val colorScheme = SectionMenu.menuItemIds[position % SectionMenu.menuItemIds.size]
            // For example, position 6 gives 6 % 4 = 2, so the tile uses tileColor3.
            tile.bindTocSection(item.tocSection, colorScheme)
        }
    }
}
