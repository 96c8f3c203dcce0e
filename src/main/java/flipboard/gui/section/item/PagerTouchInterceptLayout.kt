package flipboard.gui.section.item

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.widget.ViewPager2.ORIENTATION_HORIZONTAL
import androidx.viewpager2.widget.ViewPager2.ORIENTATION_VERTICAL

import kotlin.math.abs
import kotlin.math.sign

// Resolves touch conflicts between this layout's scrollable child and the
// enclosing ViewPager2.
class PagerTouchInterceptLayout(context: Context) : FrameLayout(context) {
    private var downX = 0f
    private var downY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private fun ViewPager2.canScrollInDirection(yDirection: Float): Boolean {
        // The delta's sign is flipped because a finger moving right or down (positive delta)
        // scrolls content toward its start. For example, a delta of 12f checks direction -1.
        val direction = -sign(yDirection).toInt()
        return when (orientation) {
            ORIENTATION_HORIZONTAL -> getChild()?.canScrollHorizontally(direction) ?: false
            // Only the first child is consulted; with no child this reports false.
            ORIENTATION_VERTICAL -> getChild()?.canScrollVertically(direction) ?: false
            else -> throw IllegalArgumentException()
        }
    }

    private fun updateParentIntercept(event: MotionEvent) {
        getParentViewPager()?.let { parent ->
            val orientation = parent.orientation
            // Nothing to do if the child can't scroll in either direction
            val canScroll =
                parent.canScrollInDirection(-1f) || parent.canScrollInDirection(1f)
            // Returns before ACTION_DOWN is recorded, so a non-scrollable child never blocks the
            // pager.
            if (!canScroll) return

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Record down point. Later touch moves will determine if we intercept
                    // touch events for our parent ViewPager.
                    downX = event.x
                    downY = event.y
                    // The child claims the gesture until its direction is known.
                    this@PagerTouchInterceptLayout.parent.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    val xDiff = (event.x - downX)
                    val yDiff = (event.y - downY)

                    val isVpHorizontal = orientation == ORIENTATION_HORIZONTAL
                    // Favor the VP *not* in our orientation
                    val xFavoredDiff = abs(xDiff) * (if (isVpHorizontal) 0.5f else 1f)
                    val yFavoredDiff = abs(yDiff) * (if (isVpHorizontal) 1f else 0.5f)

                    when {
                        // Below slop on both axes nothing changes, and the parent stays blocked
                        // from ACTION_DOWN.
                        xFavoredDiff > touchSlop || yFavoredDiff > touchSlop -> {
                            if (isVpHorizontal == (yFavoredDiff > xFavoredDiff)) {
                                // Movement is mostly across the pager's axis: stop blocking the parent.
                                this@PagerTouchInterceptLayout.parent.requestDisallowInterceptTouchEvent(false)
                            } else if (parent.canScrollInDirection(if (isVpHorizontal) xDiff else yDiff)) {
                                // Item can scroll, give it first claim.
                                this@PagerTouchInterceptLayout.parent.requestDisallowInterceptTouchEvent(true)
                            } else {
                                // Item can't scroll, hand off to parent.
                                this@PagerTouchInterceptLayout.parent.requestDisallowInterceptTouchEvent(false)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun getChild() = if (childCount > 0) getChildAt(0) else null

    private fun getParentViewPager(): ViewPager2? {
        var v = parent
        // Walks up only through View parents; reaching the view root without a ViewPager2 yields
        // null.
        while (v is View && v !is ViewPager2)
            v = v.parent

        return v as? ViewPager2
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        updateParentIntercept(e)
        // This layout never intercepts itself; it only switches the parent's interception on or
        // off.
        return super.onInterceptTouchEvent(e)
    }

}
