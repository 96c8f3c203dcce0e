package app.startup

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper

/**
 * Snap helper for horizontal linear lists that snaps the first visible item to the start,
 * or the next item when less than half of the first one is visible.
 */
class CenterSnapHelper : LinearSnapHelper() {
    private var horizontalHelper: OrientationHelper? = null

    /**
     * Created on first use and then reused for later calls.
     */
    private fun getHorizontalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper =
            horizontalHelper ?: OrientationHelper.createHorizontalHelper(layoutManager).also { horizontalHelper = it }

    private fun distanceFromStart(targetView: View, helper: OrientationHelper): Int = helper.getDecoratedStart(targetView) - helper.startAfterPadding

    private fun findCenterView(layoutManager: RecyclerView.LayoutManager, helper: OrientationHelper): View? {
        if (layoutManager is LinearLayoutManager) {
            val firstItemPosition = layoutManager.findFirstVisibleItemPosition()
            // No snap target when findFirstVisibleItemPosition() is NO_POSITION or findLastCompletelyVisibleItemPosition() equals itemCount - 1.
            if (firstItemPosition == RecyclerView.NO_POSITION || layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) return null
            val child = layoutManager.findViewByPosition(firstItemPosition)
            // Keeps child when getDecoratedEnd(child) is positive and at least half of getDecoratedMeasurement(child); otherwise takes
            // the next position, unless findLastCompletelyVisibleItemPosition() equals itemCount - 1.
            return if (helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2 && helper.getDecoratedEnd(child) > 0) child
            else if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) null else layoutManager.findViewByPosition(firstItemPosition + 1)
        }
        return super.findSnapView(layoutManager)
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        return if (layoutManager is LinearLayoutManager) {
            // Throws when canScrollHorizontally() is false; other layout manager types fall back to the base
            // behaviour.
            if (layoutManager.canScrollHorizontally()) findCenterView(layoutManager, getHorizontalHelper(layoutManager))
            else throw IllegalStateException("Vertical linear layout managers are not supported")
        } else super.findSnapView(layoutManager)
    }

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        // Only the first component is ever set; the second stays 0.
        val out = IntArray(2)
        out[0] = 0
        out[1] = 0

        if (layoutManager.canScrollHorizontally()) out[0] = distanceFromStart(targetView, getHorizontalHelper(layoutManager))
        else throw IllegalStateException("Vertical linear layout managers are not supported")

        return out
    }
}
