/*
 * Calls onLoadMore when the last visible adapter position comes within visibleThreshold items of
 * the end, then holds further calls until the item count grows past the count recorded at the last
 * load.
 */
package flipboard.gui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class EndlessScrollListener(
    private val layoutManager: RecyclerView.LayoutManager,
    private val onLoadMore: () -> Unit
) : RecyclerView.OnScrollListener() {
    private val visibleThreshold = 5
    private var startPage = 0
    private var page = startPage
    private var previousTotal = 0
    private var loading = false

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // For a staggered grid the largest position across its spans is used; an unknown layout
        // manager counts as position 0.
        val lastVisibleItemPosition = when (layoutManager) {
            is StaggeredGridLayoutManager -> {
                val lastVisibleItemPositions = layoutManager.findLastVisibleItemPositions(null)
                lastVisibleItemPositions.maxOrNull() ?: 0
            }
            is LinearLayoutManager -> layoutManager.findLastVisibleItemPosition()
            else -> 0
        }
        val totalItemCount = layoutManager.itemCount
        // A shrunken list restarts tracking at its new size; an empty one also blocks loading
        // until items arrive.
        if (totalItemCount < previousTotal) {
            page = startPage
            previousTotal = totalItemCount
            if (totalItemCount == 0) {
                loading = true
            }
        }
        if (loading && totalItemCount > previousTotal) {
            loading = false
            previousTotal = totalItemCount
        }
        // Example: with 20 items, last visible 15 gives 15 + 5 = 20, not above 20, so nothing
        // loads; last visible 16 gives 21 and triggers a load.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            loading = true
            page++
            onLoadMore()
        }
    }

    /**
     * Leaves loading set, so the next scroll that sees any items clears it and records their
     * count.
     */
    fun reset() {
        page = startPage
        previousTotal = 0
        loading = true
    }
}
