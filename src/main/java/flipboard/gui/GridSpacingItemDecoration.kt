/*
 * Computes per-item offsets for a GridLayoutManager so that gaps between columns are equal and the
 * outer edges stay flush. Left and right are swapped under RTL. Any other layout manager gets no
 * offsets.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dk.StringUtils

/**
 * A [RecyclerView.ItemDecoration] that inserts equal horizontal and vertical space between grid
 * items.
 */
class GridSpacingItemDecoration(
        context: Context,
        private val spanCount: Int,
        private val horizontalSpacing: Int = StringUtils.dpToPx(context, 2f),
        private val verticalSpacing: Int = StringUtils.dpToPx(context, 2f)) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view with no adapter position keeps zero offsets.
        if (position == RecyclerView.NO_POSITION) return
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            // Starting column of the item within its row, from 0 to spanCount - 1.
            val spanGroupIndex = layoutManager.spanSizeLookup.getSpanIndex(position, spanCount)
            val spanSize = layoutManager.spanSizeLookup.getSpanSize(position)
            val column = spanGroupIndex % spanCount
            // Column of the item's last span. For example, spanCount 3, start 1 and size 2 give
            // last column 2.
            val wrappedSpanGroupIndex = (spanSize + spanGroupIndex - 1) % spanCount
            val left = horizontalSpacing * column / spanCount
            // Example with spacing 6 and spanCount 3: columns 0, 1 and 2 get left 0, 2, 4 and
            // right 4, 2, 0. Each inner gap sums to 6, and both outer edges are 0.
            val right = horizontalSpacing - (wrappedSpanGroupIndex + 1) * horizontalSpacing / spanCount

            if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                outRect.left = right
                outRect.right = left
            } else {
                outRect.left = left
                outRect.right = right
            }
            // Only rows after the first get top spacing, so no gap appears above the first row.
            if (layoutManager.spanSizeLookup.getSpanGroupIndex(position, spanCount) > 0) {
                outRect.top = verticalSpacing
            }
        }
    }

    companion object
}
