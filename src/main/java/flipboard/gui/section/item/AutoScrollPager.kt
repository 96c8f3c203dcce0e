/*
 * Pages through card sections automatically, wrapping around at both ends. setCardSections pads
 * the list with a copy of the last section in front and a copy of the first at the back. The
 * idle-scroll listener then silently jumps from either copy to the real page it mirrors, so the
 * loop looks endless. A posted runnable advances currentPage every 5 s, and window attach, detach
 * and touch events start or cancel it. Page animations run through a replacement scroller that
 * stretches each scroll's duration.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.SpotlightPagerAdapter
import flipboard.model.ConfigSection
import flipboard.util.FlipLogger

/**
 * A simple wrapper around ViewPager to support the following two features:
 *
 * - Auto Scroll (every 5s)
 * - Wrapping around from the last page to the first one and back
 */
class AutoScrollPager constructor(context: Context) : ViewPager(context) {
    /**
     * Advances one page with animation and then reposts itself, so once posted it fires every 5 s
     * until removeCallbacks cancels it. Stepping onto a padding page is expected, because the idle
     * listener rewinds currentPage.
     */
    private var autoScrollRunnable: Runnable = object: Runnable {
        override fun run() {
            currentPage += 1
            setCurrentItem(currentPage, true)
            postDelayed(this, 5000)
        }
    }
    /**
     * Number of adapter pages, including the two padding copies; it stays 0 until setCardSections
     * runs, which stops startAutoScroll from posting.
     */
    private var pageCount: Int = 0
    /**
     * Starts at 1, the first real section, since page 0 is the padded copy of the last one.
     */
    private var currentPage: Int = 1

    init {
        addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {}

            override fun onPageScrollStateChanged(state: Int) {
                if (state == SCROLL_STATE_IDLE) {
                    // pages is the index of the last real section. With pageCount 5 (sections
                    // C,A,B,C,A), pages is 3: settling on item 0 jumps to 3, settling on item 4
                    // jumps to 1, and items 1 to 3 stay put.
                    val pages = pageCount - 2
                    val adjustPageTo = when {
                        currentItem == 0 -> {
                            setCurrentItem(pages, false)
                            pages
                        }
                        currentItem > pages -> {
                            setCurrentItem(1, false)
                            1
                        }
                        else -> currentItem
                    }

                    // Keeps the runnable's counter in step after manual swipes as well as after
                    // automatic steps.
                    currentPage = adjustPageTo
                }
            }
        })

        // Swap in a scroller that makes page scrolls three times slower
        try {
            // Reflection on private ViewPager fields; if either lookup or access fails, the
            // exception is logged and the pager keeps its default scroller.
            val scrollerField = ViewPager::class.java.getDeclaredField("k")
            scrollerField.setAccessible(true)
            val interpolatorField = ViewPager::class.java.getDeclaredField("x0")
            interpolatorField.setAccessible(true)
            scrollerField.set(this, SlowScroller(context, interpolatorField[null] as Interpolator).apply { setSpeedMultiplier(3.0) })
        } catch (e: NoSuchFieldException) {
            FlipLogger.getDefault().logException(e)
        } catch (e: IllegalAccessException) {
            FlipLogger.getDefault().logException(e)
        }
    }

    fun startAutoScroll(delayMillis: Long) {
        // Cancelling first keeps repeated calls, such as an attach followed by a touch release,
        // from queuing two runnables that would double the pace.
        stopAutoScroll()
        if (pageCount > 0) {
            // Restores the remembered page before the first tick is scheduled.
            setCurrentItem(currentPage)
            postDelayed(autoScrollRunnable, delayMillis)
        }
    }

    fun stopAutoScroll() {
        removeCallbacks(autoScrollRunnable)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAutoScroll(2000)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoScroll()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        stopAutoScroll()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // Any press or drag cancels the pending tick, so the pager does not jump under the
            // user's finger.
            MotionEvent.ACTION_DOWN -> {
                stopAutoScroll()
            }

            MotionEvent.ACTION_MOVE -> {
                stopAutoScroll()
            }

            // A touch pauses auto scroll, and releasing or cancelling resumes it after a full 5 s interval.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                startAutoScroll(5000)
            }
        }

        return super.onTouchEvent(ev)
    }

    /**
     * Requires a non-empty list, because the first and last entries are read directly. For
     * sections [A,B,C] the adapter receives [C,A,B,C,A].
     */
    fun setCardSections(cardSections: List<ConfigSection>) {
        val workingList: MutableList<ConfigSection> = mutableListOf()

        workingList.add(cardSections[cardSections.size - 1]) // for rotation
        workingList.addAll(cardSections)
        workingList.add(cardSections[0]) // for rotation

        val adapter = SpotlightPagerAdapter(context, workingList)
        setAdapter(adapter)
        pageCount = adapter.count
    }

    private class SlowScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        private var speedMultiplier = 1.0

        fun setSpeedMultiplier(m: Double) {
            speedMultiplier = m
        }

        /**
         * Stretches every scroll by speedMultiplier and truncates the result toward zero, so at
         * 3.0 a 250 ms page change takes 750 ms.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, (duration * speedMultiplier).toInt())
        }
    }

    companion object
}
