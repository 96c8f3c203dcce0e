/*
 * Connects ItemTouchHelper to an adapter for drag-only reordering. getMovementFlags and onMove
 * both ask canDrag. Each step of a drag goes to the adapter at once through onItemMoved. clearView
 * then reports the gesture's first start position and last target position in one onItemDropped
 * call. The three fields carry that span from onMove to clearView and are cleared after every
 * gesture.
 */
package app.dragdrop

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Long-press drag of the items of a grid (no swipe). The adapter moves items while they are
 * dragged and hears once, on drop, where the dragged item started and ended.
 */
class ItemDragCallback(
    private val adapter: ItemTouchHelperAdapter,
    private val layoutManager: GridLayoutManager,
    private val dragEnabled: Boolean
) : ItemTouchHelper.Callback() {

    /** What the adapter of a draggable list does. */
    interface ItemTouchHelperAdapter {
        fun onItemMoved(from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder)
        fun onActionStateChanged(actionState: Int)
        fun onItemDropped(fromPos: Int, from: RecyclerView.ViewHolder, toPos: Int, target: RecyclerView.ViewHolder)
        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean
    }

    private var dragFrom = RecyclerView.NO_POSITION
    private var dragTo = RecyclerView.NO_POSITION
    private var lastTarget: RecyclerView.ViewHolder? = null

    override fun isLongPressDragEnabled(): Boolean = dragEnabled

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (!adapter.canDrag(viewHolder)) return 0
        // A grid with more than one column allows all four directions; a single-column list moves
        // only up and down.
        val dragFlags = if (layoutManager.spanCount > 1) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        } else {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        if (!adapter.canDrag(target)) return false
        // Only the first move of a gesture records the start, e.g. dragging from 2 past 3 to 4
        // gives dragFrom 2 and dragTo 4.
        if (dragFrom == RecyclerView.NO_POSITION) dragFrom = viewHolder.adapterPosition
        dragTo = target.adapterPosition
        lastTarget = target
        adapter.onItemMoved(viewHolder, target)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        adapter.onActionStateChanged(actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val target = lastTarget
        // A long press released without any move leaves both positions unset, so no drop is
        // reported.
        if (dragFrom != RecyclerView.NO_POSITION && dragTo != RecyclerView.NO_POSITION && target != null) {
            adapter.onItemDropped(dragFrom, viewHolder, dragTo, target)
        }
        // Cleared here so the next gesture starts from no positions.
        dragFrom = RecyclerView.NO_POSITION
        dragTo = RecyclerView.NO_POSITION
        lastTarget = null
    }
}
