package app.startup

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.q_2
import androidx.recyclerview.widget.u_2

/**
 * Snap helper for horizontal linear lists that snaps the first visible item to the start,
 * or the next item when less than half of the first one is visible.
 */
class CenterSnapHelper : q_2() {
    private var verticalHelper: u_2? = null

    /**
     * Created on first use and then reused for later calls.
     */
    private fun getVerticalHelper(layoutManager: RecyclerView.LayoutManager): u_2 =
            verticalHelper ?: u_2.a(layoutManager).also { verticalHelper = it }

    private fun distanceFromStart(targetView: View, helper: u_2): Int = helper.g(targetView) - helper.n()

    private fun findCenterView(layoutManager: RecyclerView.LayoutManager, helper: u_2): View? {
        if (layoutManager is LinearLayoutManager) {
            val firstItemPosition = layoutManager.c2()
            // No snap target when c2() is NO_POSITION or d2() equals a0() - 1.
            if (firstItemPosition == RecyclerView.NO_POSITION || layoutManager.d2() == layoutManager.a0() - 1) return null
            val child = layoutManager.D(firstItemPosition)
            // Keeps child when d(child) is positive and at least half of e(child); otherwise takes
            // the next position, unless d2() equals a0() - 1.
            return if (helper.d(child) >= helper.e(child) / 2 && helper.d(child) > 0) child
            else if (layoutManager.d2() == layoutManager.a0() - 1) null else layoutManager.D(firstItemPosition + 1)
        }
        return super.h(layoutManager)
    }

    override fun h(layoutManager: RecyclerView.LayoutManager): View? {
        return if (layoutManager is LinearLayoutManager) {
            // Throws when l() is false; other layout manager types fall back to the base
            // behaviour.
            if (layoutManager.l()) findCenterView(layoutManager, getVerticalHelper(layoutManager))
            else throw IllegalStateException("Vertical linear layout managers are not supported")
        } else super.h(layoutManager)
    }

    override fun c(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        // Only the first component is ever set; the second stays 0.
        val out = IntArray(2)
        out[0] = 0
        out[1] = 0

        if (layoutManager.l()) out[0] = distanceFromStart(targetView, getVerticalHelper(layoutManager))
        else throw IllegalStateException("Vertical linear layout managers are not supported")

        return out
    }
}
