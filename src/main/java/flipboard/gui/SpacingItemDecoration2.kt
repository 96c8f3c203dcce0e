package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * An ItemDecoration that sets a given uniform spacing between the items of a horizontal list,
 * and a different spacing at the leading and trailing edges.
 *
 * @constructor an [RecyclerView.ItemDecoration] that applies a spacing before, after and between
 * the items of a row.
 * @param spacing the sizing in pixels between the items
 * @param edgeSpacing optionally, the spacing to use at the leading and trailing edges of the list
 */
class SpacingItemDecoration2(spacing: Int, edgeSpacing: Int = spacing) : RecyclerView.ItemDecoration() {
    /**
     * Each side gets half the spacing, so two neighbours add up to the full value. For example, 16
     * gives 8 per side and 16 between items.
     */
    private val spacing: Int = spacing / 2
    private val edgeSpacing: Int = edgeSpacing

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter

        // Without an adapter, outRect is left unchanged.
        if (adapter != null) {
            val position = parent.getChildAdapterPosition(view)
            // With a single item, position 0 matches first, so its trailing side gets half spacing
            // rather than edgeSpacing.
            if (position == 0) {
                outRect.set(edgeSpacing, 0, spacing, 0)
            } else if (position == adapter.itemCount - 1) {
                outRect.set(spacing, 0, edgeSpacing, 0)
            } else {
                outRect.set(spacing, 0, spacing, 0)
            }
        }

    }
}
