/*
 * Adds topOffset pixels above each of the first headerCount adapter items and no spacing
 * elsewhere.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(private val headerCount: Int, private val topOffset: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Example: with headerCount 2, positions 0 and 1 get topOffset, and position 2 onward gets
        // 0.
        val offset = if (position < headerCount) topOffset else 0
        outRect.set(0, offset, 0, 0)
    }
}
