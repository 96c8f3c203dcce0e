/*
 * A frame that holds a recycler wrapper and an empty-state text, both taken from the inflated
 * layout. At any one time it shows only one of the two.
 */
package flipboard.gui

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isGone
import res.LayoutIds
import res.ViewIds

class EmptyStateView(context: Context) : FrameLayout(context) {

    private val activePageRecyclerView: ActivePageRecyclerViewWrapper
    private val emptyStateView: TextView

    init {
        inflate(context, LayoutIds.empty_list_state_view, this)
        activePageRecyclerView = findViewById(ViewIds.empty_list_state_recycler_view)
        emptyStateView = findViewById(ViewIds.empty_list_state_empty_state_view)
    }

    val activePageRecyclerViewWrapper: ActivePageRecyclerViewWrapper
        get() = activePageRecyclerView

    /**
     * Passing true shows the message and hides the list. Passing false does the reverse.
     */
    fun setEmptyStateVisible(visible:Boolean) {
        emptyStateView.isGone = visible.not()
        activePageRecyclerView.isGone = visible
    }
}
