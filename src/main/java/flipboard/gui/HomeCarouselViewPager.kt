/*
 * Adds timed, callback-driven page scrolling and active-state forwarding to a ViewPager.
 * scrollToPage sets scrollDuration, blocks touches and stores a pendingAction. The page-change
 * listener registered in init resets that state and runs the action once scrolling goes idle.
 * CarouselScroller reads scrollDuration each time a scroll starts. applyActiveState passes the
 * active flag to whichever adapter page is current.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import activation.ActivatableView
import flipboard.gui.board.BoardCarouselAdapter
import viewstate.ViewStateUtils

class HomeCarouselViewPager (context: Context, attrs: AttributeSet?) : ViewPager(context, attrs), ActivatableView {
    /**
     * Holds the last value passed to applyActiveState.
     */
    var active: Boolean = false

    /**
     * Eases out as (t-1)^5+1: t=0 gives 0, t=0.5 gives 1-0.03125=0.96875, and t=1 gives 1. It must
     * be declared above init, because init hands it to CarouselScroller and Kotlin runs property
     * initializers and init blocks in source order.
     */
    private val interpolator = Interpolator { t ->
        val t1 = t - 1.0f

        t1 * t1 * t1 * t1 * t1 + 1.0f
    }

    init {
        // Do some reflection magic to set a CarouselScroller on this ViewPager
        try {
            // Replaces the ViewPager field declared as "k" with a CarouselScroller. If the lookup
            // or the assignment throws, the exception is swallowed and the pager keeps its own
            // scroller, so scrollDuration then has no effect.
            val scrollerField = ViewPager::class.java.getDeclaredField("k")
            scrollerField.isAccessible = true
            val scroller = CarouselScroller(context, interpolator)
            scrollerField.set(this, scroller)
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalAccessException) {
        }

        addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // On SCROLL_STATE_IDLE the overrides set by scrollToPage are undone. The pending
            // action is cleared before it runs, so an action that calls scrollToPage again keeps
            // the new action it registers.
            override fun onPageScrollStateChanged(i: Int) {
                when (i) {
                    ViewPager.SCROLL_STATE_IDLE -> {
                        scrollDuration = -1
                        touchEnabled = true
                        val localPendingAction = pendingAction
                        // Clear before invoking
                        pendingAction = null
                        localPendingAction?.invoke()
                    }
                }
            }
        })
    }

    /**
     * If the pager is already on position, action runs at once and nothing scrolls. Otherwise
     * touches stay blocked and action waits until the scroll state next reaches idle.
     */
    fun scrollToPage(position: Int, duration: Int, delay: Long = 0, action: (() -> Unit)? = null) {
        if (currentItem == position) {
            action?.invoke()
            return
        }

        scrollDuration = duration
        touchEnabled = false
        // An earlier action that has not run yet is run here, so a newer scroll never drops it.
        pendingAction?.invoke()
        pendingAction = action

        if (delay > 0) {
            // The duration override and touch block already apply during the delay, before the
            // page change starts.
            postDelayed({ currentItem = position }, delay)
        } else {
            currentItem = position
        }
    }

    /**
     * A value of -1 means no override, and the scroller then uses its own durations.
     */
    private var scrollDuration = -1
    private var touchEnabled = true
    private var pendingAction: (() -> Unit)? = null

    /** Custom Scroller that can take over the duration of a scroll operation.  */
    private inner class CarouselScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            // A four-argument call takes the forced duration when one is set, and otherwise
            // Scroller's default duration.
            if (scrollDuration != -1) {
                super.startScroll(startX, startY, dx, dy, scrollDuration)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // The forced duration replaces whatever duration the caller passes, for example 600
            // instead of a caller's 250.
            super.startScroll(startX, startY, dx, dy, if (scrollDuration != -1) scrollDuration else duration)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returning false while a programmatic scroll runs keeps taps and drags from reaching the
        // pager or its children.
        return touchEnabled && super.dispatchTouchEvent(ev)
    }

    override fun applyActiveState(active: Boolean): Boolean {
        this.active = active

        // When the adapter is not a BoardCarouselAdapter, only the field is updated. On the last
        // index the board creation view gets the state, and on any other index the section page
        // gets it.
        val adapter = adapter as? BoardCarouselAdapter
        if (adapter != null) {
            val currentPosition = adapter.currentPosition
            if (currentPosition == adapter.lastIndex) {
                val view = adapter.getBoardCreationView()
                ViewStateUtils.setActiveState(view?.contentView, active)
            } else {
                val page = adapter.getSectionPageAt(currentPosition)
                page?.setLoadingState(active, true)
            }
        }
        return active
    }


    private var scrollEnabled = true
    /**
     * Unlike touchEnabled, this only stops the pager itself from intercepting or handling touches;
     * child views still receive events.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent) = scrollEnabled && super.onInterceptTouchEvent(ev)
    override fun onTouchEvent(ev: MotionEvent) = scrollEnabled && super.onTouchEvent(ev)

    fun setScrollEnabled(newScrollEnabled: Boolean) {
        scrollEnabled = newScrollEnabled
    }
}
