/*
 * Extensions for collecting the view holders that are fully visible in a linear list and for
 * setting direction-aware margins.
 */
package flipboard.gui

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.getVisibleViewHolders(): List<RecyclerView.ViewHolder> {
    // A non-linear layout manager, a missing adapter or an empty adapter gives an empty list.
    val layoutManager = layoutManager as? LinearLayoutManager ?: return emptyList()
    val adapter = adapter ?: return emptyList()
    if (adapter.itemCount <= 0) {
        return emptyList()
    }

    val adapterIndexMax = adapter.itemCount - 1
    // The finder returns NO_POSITION (-1) when nothing is fully visible. coerceIn turns that into
    // 0, so the range can still yield a partly visible holder.
    val firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, adapterIndexMax)
    val lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition().coerceIn(0, adapterIndexMax)
    return buildList {
        for (position in firstVisiblePosition..lastVisiblePosition) {
            // Positions without an attached holder are skipped.
            findViewHolderForAdapterPosition(position)?.let(::add)
        }
    }
}

fun ViewGroup.MarginLayoutParams.setMargins(
        marginStart: Int,
        marginTop: Int,
        marginEnd: Int,
        marginBottom: Int) {
    setMarginStart(marginStart)
    topMargin = marginTop
    setMarginEnd(marginEnd)
    bottomMargin = marginBottom
    // Resolves start and end into left and right margins using the params' current layout
    // direction.
    resolveLayoutDirection(layoutDirection)
}
