package app.feed

import android.view.View
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Works like [androidx.recyclerview.widget.LinearSnapHelper], but doesn't snap all children
 */
class ChildSnapHelper(private val canSnapToChild: (View) -> Boolean) : LinearSnapHelper() {
    /**
     * Cached helper, rebuilt whenever a different layout manager is passed in.
     */
    private var orientationHelper: OrientationHelper? = null

    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        var h = orientationHelper
        if (h == null || h.layoutManager != layoutManager) {
            // Always vertical, whatever the layout manager's orientation.
            h = OrientationHelper.createVerticalHelper(layoutManager).also {
                orientationHelper = it
            }
        }
        return h
    }

    /**
     * Don't do anything on fling
     */
    override fun onFling(velocityX: Int, velocityY: Int): Boolean = false

    /**
     * Find the snappable child closest to the center and snap to that
     */
    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val childCount = layoutManager.childCount
        if (childCount == 0) {
            return null
        }
        val helper = getOrientationHelper(layoutManager)
        var snapView: View? = null
        val pixelOffset: Int
        // Target point when clipping to padding: startAfterPadding 20 and totalSpace 1000 give
        // 520. Otherwise it is half of end.
        pixelOffset = if (layoutManager.clipToPadding) {
            helper.startAfterPadding + helper.totalSpace / 2
        } else {
            helper.end / 2
        }
        var minAbsDistance = Int.MAX_VALUE

        // Find the snappable child whose center is closest to the center of the RecyclerView
        for (i in 0 until childCount) {
            val child = layoutManager.getChildAt(i) ?: continue
            // Non-snappable children are skipped. If none qualifies, null is returned and no snap
            // happens.
            if (!canSnapToChild(child)) continue
            val distance: Int = Math.abs((helper.getDecoratedStart(child) + helper.getDecoratedMeasurement(child) / 2) - pixelOffset)

            // if child center is closer than previous closest, set it as the new one
            if (distance < minAbsDistance) {
                // The strict < keeps the lower-index child when two distances tie.
                minAbsDistance = distance
                snapView = child
            }
        }
        return snapView
    }
}
