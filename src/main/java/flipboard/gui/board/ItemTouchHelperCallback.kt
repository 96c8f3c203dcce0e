/*
 * Adapts ItemTouchHelper to a listener. Movement flags follow the layout manager's orientation,
 * and each onMove records the first source position and the latest target. clearView reports at
 * most one drop per gesture and then resets that state. The three drag fields carry state from the
 * first onMove of a drag to its clearView.
 */
package flipboard.gui.board

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag (and optionally swipe) support for a list: rows move along the list's orientation while
 * dragged, and once a drag ends on a new position the listener hears where it started and ended.
 * Drags are started by the caller (e.g. from a handle), not by a long press.
 */
class ItemTouchHelperCallback(
    private val listener: Listener,
    private val layoutManager: LinearLayoutManager,
    private val swipeEnabled: Boolean
) : ItemTouchHelper.Callback() {

    interface Listener {
        fun onItemMoved(source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder)
        fun onItemSwiped(direction: Int)
        fun onItemDropped(sourcePos: Int, source: RecyclerView.ViewHolder, targetPos: Int, target: RecyclerView.ViewHolder)
        fun canDrag(source: RecyclerView.ViewHolder): Boolean
    }

    /**
     * NO_POSITION means no drag is in progress. Only the first onMove sets it, because later moves
     * see the row already shifted.
     */
    private var dragStartPosition = RecyclerView.NO_POSITION
    private var dragTargetPosition = RecyclerView.NO_POSITION
    private var dragTarget: RecyclerView.ViewHolder? = null

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val vertical = layoutManager.orientation == LinearLayoutManager.VERTICAL
        // Example: in a vertical list a draggable row gets UP or DOWN drag and, when swipes are
        // on, START or END swipe. Rows the listener refuses get no drag flags.
        val dragFlags = when {
            !listener.canDrag(viewHolder) -> 0
            vertical -> ItemTouchHelper.UP or ItemTouchHelper.DOWN
            else -> ItemTouchHelper.START or ItemTouchHelper.END
        }
        val swipeFlags = when {
            !swipeEnabled -> 0
            vertical -> ItemTouchHelper.START or ItemTouchHelper.END
            else -> ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = swipeEnabled

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Rows that can't be dragged also can't be dropped over, so fixed rows keep their places.
        return listener.canDrag(target)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        if (dragStartPosition == RecyclerView.NO_POSITION) {
            dragStartPosition = viewHolder.bindingAdapterPosition
        }
        dragTargetPosition = target.bindingAdapterPosition
        dragTarget = target
        listener.onItemMoved(viewHolder, target)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        listener.onItemSwiped(direction)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val target = dragTarget
        // A drag that ends where it started, or never moved, reports nothing. For example, a row
        // taken from 2 to 4 and back to 2 gives no drop.
        if (target != null && dragStartPosition != RecyclerView.NO_POSITION && dragStartPosition != dragTargetPosition) {
            listener.onItemDropped(dragStartPosition, viewHolder, dragTargetPosition, target)
        }
        dragStartPosition = RecyclerView.NO_POSITION
        dragTargetPosition = RecyclerView.NO_POSITION
        dragTarget = null
    }
}
