/*
 * Touch input comes in through onInterceptTouchEvent and onTouchEvent, which start a drag once
 * movement along the flip axis passes the touch slop. drag then translates the current page, its
 * neighbours and any header or footer, and endDrag chooses between flipTo, settle and a pull
 * release. scrollToPage is the path for code-driven moves. populate keeps the pages list in step
 * with the adapter through instantiateItem and destroyItem, called between startUpdate and
 * finishUpdate, and pageView finds a page's child view through isViewFromObject. updateVisibility
 * ends each move by resetting translations and showing only the current page, and setState tells
 * state listeners only about real changes.
 */
package flipboard.flip

import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import androidx.viewpager.widget.PagerAdapter
import flipboard.app.flipping.FlippingContainer
import kotlin.math.abs
import kotlin.math.min

/**
 * A pager that shows one page of its adapter at a time and flips (swipes) to the next or previous
 * one along its orientation. Pages within the offscreen limit of the current one are kept laid
 * out but hidden. Pulling past the first or last page shows the header or footer and reports the
 * pull to its listener. The container's currentPosition follows the current page.
 */
class FlipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FlippingContainer(context, attrs) {

    /**
     * Chooses the axis used by along, size, translate and the animations; the default is VERTICAL.
     */
    enum class Orientation { HORIZONTAL, VERTICAL }

    /**
     * startDrag enters DRAGGING, animations and jumps pass through SETTLING, and the end of each
     * settle or flip returns to IDLE.
     */
    enum class State { IDLE, DRAGGING, SETTLING }

    /**
     * Told how far a header or footer is pulled out: progress is 0 when hidden and 1 when fully shown.
     */
    interface PullListener {
        /**
         * Called on each drag step while the first page is pulled forward or the last page
         * backward, with the value capped at 1.
         */
        fun onProgress(progress: Float)
        /**
         * Called once when the finger lifts or the gesture is cancelled, with the same capped
         * progress the last drag step gave.
         */
        fun onRelease(progress: Float)
    }

    /**
     * position is mutable because dataSetChanged moves a live page to the index the adapter
     * reports.
     */
    private class Page(var position: Int, val obj: Any)

    var orientation = Orientation.VERTICAL

    private var adapter: PagerAdapter? = null
    /**
     * Holds only the live pages: after populate, those from currentIndex minus the limit to
     * currentIndex plus the limit.
     */
    private val pages = mutableListOf<Page>()
    /**
     * Kept at 1 or more by setOffscreenPageLimit, so both neighbours exist for drag to pull in.
     */
    private var offscreenPageLimit = 1
    /**
     * Every assignment also sets the container's currentPosition, including the reset to 0 in
     * setAdapter.
     */
    private var currentIndex = 0
        set(value) {
            field = value
            currentPosition = value
        }
    /**
     * An index that scrollToPage got before there was an adapter, or -1; setAdapter applies it
     * only when it is in range.
     */
    private var pendingIndex = -1
    private var state = State.IDLE
    private val pageSelectedListeners = mutableListOf<(Int, Int) -> Unit>()
    private val pageStateListeners = mutableListOf<(State) -> Unit>()

    private var header: View? = null
    private var headerListener: PullListener? = null
    private var footer: View? = null
    private var footerListener: PullListener? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Four times the platform minimum, compared with velocities in pixels per second because
     * computeCurrentVelocity is given 1000.
     */
    private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity * 4
    private var velocityTracker: VelocityTracker? = null
    private var downX = 0f
    private var downY = 0f
    /**
     * The last offset along the axis passed to drag; endDrag reads it and then puts it back to 0.
     */
    private var dragOffset = 0f

    /**
     * The adapter's notifyDataSetChanged reaches dataSetChanged through this observer.
     */
    private val observer = object : DataSetObserver() {
        override fun onChanged() {
            dataSetChanged()
        }
    }

    var currentPageIndex: Int
        get() = currentIndex
        set(value) = scrollToPage(value, false)

    /**
     * The old adapter's pages are destroyed within its own startUpdate and finishUpdate before it
     * is swapped out. A pending index is not clamped: scrollToPage(5) before an adapter of 3 pages
     * leaves the pager on page 0.
     */
    fun setAdapter(adapter: PagerAdapter?) {
        this.adapter?.let { old ->
            old.unregisterDataSetObserver(observer)
            old.startUpdate(this)
            pages.forEach { old.destroyItem(this, it.position, it.obj) }
            old.finishUpdate(this)
        }
        pages.clear()
        this.adapter = adapter
        currentIndex = 0
        if (adapter != null) {
            adapter.registerDataSetObserver(observer)
            if (pendingIndex in 0 until adapter.count) {
                currentIndex = pendingIndex
            }
            pendingIndex = -1
            populate()
        }
    }

    fun setOffscreenPageLimit(limit: Int) {
        // A limit of 0 or below becomes 1, and populate rebuilds the window at once.
        offscreenPageLimit = maxOf(1, limit)
        populate()
    }

    /**
     * Called by adapters from instantiateItem to put a page view in this pager. A page that doesn't
     * fill the pager gets a full size frame.
     */
    fun addPage(page: View, fillPager: Boolean) {
        if (fillPager) {
            addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        } else {
            addView(page)
        }
        // The page starts hidden; the updateVisibility that ends populate shows it only when it is
        // the current page.
        page.visibility = View.INVISIBLE
    }

    /**
     * The view stays a child while hidden, and updateVisibility keeps it INVISIBLE; only drag
     * shows it.
     */
    fun addHeader(view: View, listener: PullListener?) {
        header?.let { removeView(it) }
        header = view
        headerListener = listener
        view.visibility = View.INVISIBLE
        addView(view)
    }

    fun addFooter(view: View, listener: PullListener?) {
        footer?.let { removeView(it) }
        footer = view
        footerListener = listener
        view.visibility = View.INVISIBLE
        addView(view)
    }

    /**
     * The listener gets the new index and the previous one.
     */
    fun addPageSelectedListener(listener: (Int, Int) -> Unit) {
        pageSelectedListeners.add(listener)
    }

    fun addOnPageStateListener(listener: (State) -> Unit) {
        pageStateListeners.add(listener)
    }

    fun removeOnPageStateListener(listener: (State) -> Unit) {
        pageStateListeners.remove(listener)
    }

    /**
     * Moves to [index] (clamped to the adapter's pages), sliding the pages when [animate] is set.
     */
    fun scrollToPage(index: Int, animate: Boolean) {
        val adapter = adapter
        if (adapter == null) {
            // setAdapter picks this up, so restoring state before an adapter is set still works.
            pendingIndex = index
            return
        }
        val count = adapter.count
        if (count == 0) {
            return
        }
        // Out-of-range requests land on the nearest end: index 10 with 4 pages goes to 3.
        val target = index.coerceIn(0, count - 1)
        if (target == currentIndex) {
            // An offset of 0 always takes settle's immediate branch, and page-selected listeners
            // are not called.
            settle(0f, animate)
            return
        }
        val previous = currentIndex
        // Taken before populate, which may destroy this page when the jump goes past the offscreen
        // limit; the parent check below covers that case.
        val from = pageView(previous)
        currentIndex = target
        populate()
        // size() is 0 before layout, so an unmeasured pager jumps instead of animating.
        if (animate && from != null && from.parent === this && size() > 0) {
            // The old page slides out while the new one slides in from the side it is on.
            val direction = if (target > previous) 1 else -1
            setState(State.SETTLING)
            val to = pageView(target)
            // populate's updateVisibility hid the old page, so it is shown again to slide out.
            from.visibility = View.VISIBLE
            translate(to, direction * size())
            // The new page settles in 200 ms and the old one in 250 ms, so the old page's end
            // action runs last and resets visibility and state.
            animateView(to, 0f)
            from.animate().cancel()
            from.animate().apply { if (orientation == Orientation.HORIZONTAL) translationX(-direction * size()) else translationY(-direction * size()) }
                .setDuration(250).withEndAction {
                    translate(from, 0f)
                    updateVisibility()
                    setState(State.IDLE)
                }.start()
        } else {
            // A jump still passes through SETTLING, so state listeners see the landing.
            setState(State.SETTLING)
            updateVisibility()
            setState(State.IDLE)
        }
        // Listeners get the new and previous index at once, before any animation ends; the copy
        // lets a listener change the list while being called.
        pageSelectedListeners.toList().forEach { it(target, previous) }
    }

    public override fun onSaveInstanceState(): Parcelable {
        return Bundle().apply {
            putParcelable("super", super.onSaveInstanceState())
            putInt("current_page_index", currentIndex)
        }
    }

    public override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            super.onRestoreInstanceState(state.getParcelable("super"))
            // Restores without animation; with no adapter yet the index is kept as pending.
            scrollToPage(state.getInt("current_page_index"), false)
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragOffset = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                // along with its arguments swapped gives the movement across the axis.
                val along = abs(along(ev.x - downX, ev.y - downY))
                val across = abs(along(ev.y - downY, ev.x - downX))
                // The gesture is taken only when it is mostly along the flip axis, so children can
                // still scroll across it.
                if (along > touchSlop && along > across) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                    // startDrag moves the down point here, so the drag begins at offset 0 rather
                    // than jumping by the slop.
                    startDrag(ev)
                    return true
                }
            }
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (adapter == null) {
            return false
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                // Consuming DOWN is needed for the later MOVE and UP events to arrive here.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (state != State.DRAGGING) {
                    if (abs(along(ev.x - downX, ev.y - downY)) <= touchSlop) {
                        return true
                    }
                    startDrag(ev)
                }
                velocityTracker?.addMovement(ev)
                drag(along(ev.x - downX, ev.y - downY))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (state == State.DRAGGING) {
                    val tracker = velocityTracker
                    tracker?.addMovement(ev)
                    tracker?.computeCurrentVelocity(1000)
                    // Velocity along the axis in pixels per second; positive means toward the
                    // right or the bottom.
                    val velocity = if (tracker == null) 0f else along(tracker.xVelocity, tracker.yVelocity)
                    tracker?.recycle()
                    velocityTracker = null
                    // A cancelled gesture counts as velocity 0, so only the distance dragged
                    // decides.
                    endDrag(if (ev.actionMasked == MotionEvent.ACTION_CANCEL) 0f else velocity)
                }
            }
        }
        return true
    }

    private fun startDrag(ev: MotionEvent) {
        downX = ev.x
        downY = ev.y
        velocityTracker?.recycle()
        velocityTracker = VelocityTracker.obtain().also { it.addMovement(ev) }
        setState(State.DRAGGING)
    }

    /**
     * A positive offset pulls the previous page in, a negative one the next page.
     */
    private fun drag(offset: Float) {
        dragOffset = offset
        val count = adapter?.count ?: 0
        translate(pageView(currentIndex), offset)
        // With a size of 1000 and an offset of 300, the previous page sits at -700 and the next at
        // 1300.
        pageView(currentIndex - 1)?.let { showAt(it, offset - size()) }
        pageView(currentIndex + 1)?.let { showAt(it, offset + size()) }
        // With a header 200 high, an offset of 50 puts it at -150 with progress 0.25, and from 200
        // on the progress stays 1.
        if (offset > 0 && currentIndex == 0) {
            header?.let { showAt(it, offset - it.pullSize()) }
            headerListener?.onProgress(min(1f, offset / (header?.pullSize() ?: size())))
        } else if (offset < 0 && currentIndex >= count - 1) {
            // With a size of 1000 and an offset of -100, the footer is translated by 900.
            footer?.let { showAt(it, size() + offset) }
            footerListener?.onProgress(min(1f, -offset / (footer?.pullSize() ?: size())))
        }
    }

    /**
     * Edge pulls are checked first and always settle back, even when flung. With a size of 1000
     * and a slow release, an offset of 400 passes the third and flips to the previous page. An
     * offset of 200 flung at +3000 also flips, but the same offset flung at -3000 settles back.
     */
    private fun endDrag(velocity: Float) {
        val offset = dragOffset
        val count = adapter?.count ?: 0
        val flung = abs(velocity) > minFlingVelocity
        val far = abs(offset) > size() / 3
        when {
            offset > 0 && currentIndex == 0 -> {
                headerListener?.onRelease(min(1f, offset / (header?.pullSize() ?: size())))
                settle(offset, true)
            }
            offset < 0 && currentIndex >= count - 1 -> {
                footerListener?.onRelease(min(1f, -offset / (footer?.pullSize() ?: size())))
                settle(offset, true)
            }
            (flung && velocity > 0 || !flung && far) && offset > 0 -> flipTo(currentIndex - 1, offset)
            (flung && velocity < 0 || !flung && far) && offset < 0 -> flipTo(currentIndex + 1, offset)
            else -> settle(offset, true)
        }
        dragOffset = 0f
    }

    /**
     * Finishes a drag on a neighbour page: the pages keep moving from where the finger left them.
     */
    private fun flipTo(index: Int, offset: Float) {
        // endDrag's edge branches keep index between 0 and count - 1.
        val previous = currentIndex
        val direction = if (index > previous) 1 else -1
        val from = pageView(previous)
        currentIndex = index
        populate()
        setState(State.SETTLING)
        val to = pageView(index)
        to?.visibility = View.VISIBLE
        // Flipping to the next page from an offset of -400 with a size of 1000 starts the new page
        // at 600, and the old page moves on to -1000.
        translate(to, offset + direction * size())
        animateView(to, 0f)
        from?.let { page ->
            page.visibility = View.VISIBLE
            // populate put the page back in place; it leaves from where the finger left it.
            translate(page, offset)
            page.animate().apply { if (orientation == Orientation.HORIZONTAL) translationX(-direction * size()) else translationY(-direction * size()) }
                .setDuration(200).withEndAction {
                    translate(page, 0f)
                    updateVisibility()
                    setState(State.IDLE)
                }.start()
        } ?: run {
            updateVisibility()
            setState(State.IDLE)
        }
        pageSelectedListeners.toList().forEach { it(index, previous) }
    }

    /**
     * Brings the current page back in place and hides the others.
     */
    private fun settle(offset: Float, animate: Boolean) {
        val page = pageView(currentIndex)
        // A zero offset or a missing page means there is nothing to animate, so the state goes
        // straight back to IDLE.
        if (animate && offset != 0f && page != null) {
            setState(State.SETTLING)
            animateView(page, 0f) {
                updateVisibility()
                setState(State.IDLE)
            }
        } else {
            updateVisibility()
            setState(State.IDLE)
        }
    }

    private fun setState(newState: State) {
        // Setting the same state twice notifies no one.
        if (state != newState) {
            state = newState
            pageStateListeners.toList().forEach { it(newState) }
        }
    }

    /**
     * Creates the pages within the offscreen limit of the current one and destroys the rest.
     */
    private fun populate() {
        val adapter = adapter ?: return
        val count = adapter.count
        // With current 5, limit 1 and 6 pages, the window is 4 to 5; with no pages last is -1, so
        // every page is destroyed and none created.
        val first = maxOf(0, currentIndex - offscreenPageLimit)
        val last = minOf(count - 1, currentIndex + offscreenPageLimit)
        adapter.startUpdate(this)
        // filter makes a separate list, so removing from pages while looping does not disturb the
        // loop.
        pages.filter { it.position < first || it.position > last }.forEach {
            pages.remove(it)
            adapter.destroyItem(this, it.position, it.obj)
        }
        for (position in first..last) {
            if (pages.none { it.position == position }) {
                pages.add(Page(position, adapter.instantiateItem(this, position)))
            }
        }
        pages.firstOrNull { it.position == currentIndex }?.let { adapter.setPrimaryItem(this, currentIndex, it.obj) }
        adapter.finishUpdate(this)
        updateVisibility()
    }

    /**
     * Asks the adapter where each live page went: pages gone are destroyed, the others move to their
     * new positions, and the current index follows its page.
     */
    private fun dataSetChanged() {
        val adapter = adapter ?: return
        adapter.startUpdate(this)
        // The current page's object is captured before positions change, so the index can follow
        // it.
        val current = pages.firstOrNull { it.position == currentIndex }
        for (page in pages.toList()) {
            when (val newPosition = adapter.getItemPosition(page.obj)) {
                PagerAdapter.POSITION_UNCHANGED -> {}
                PagerAdapter.POSITION_NONE -> {
                    pages.remove(page)
                    adapter.destroyItem(this, page.position, page.obj)
                }
                else -> page.position = newPosition
            }
        }
        adapter.finishUpdate(this)
        // When the current page was destroyed, the old index stays and is only clamped.
        if (current != null && pages.contains(current)) {
            currentIndex = current.position
        }
        // Shrinking from 5 pages to 3 with index 4 gives 2; with no pages it gives 0.
        currentIndex = currentIndex.coerceIn(0, maxOf(0, adapter.count - 1))
        populate()
    }

    private fun updateVisibility() {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child === header || child === footer) {
                child.visibility = View.INVISIBLE
                continue
            }
            // translate cancels any running animation here, and a cancelled animation's end action
            // does not run.
            translate(child, 0f)
            child.visibility = if (child === pageView(currentIndex)) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Returns null without an adapter, when no live page has the position, or when no child
     * matches its object.
     */
    private fun pageView(position: Int): View? {
        val adapter = adapter ?: return null
        val page = pages.firstOrNull { it.position == position } ?: return null
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (adapter.isViewFromObject(child, page.obj)) {
                return child
            }
        }
        return null
    }

    private fun showAt(view: View, offset: Float) {
        view.visibility = View.VISIBLE
        translate(view, offset)
    }

    private fun translate(view: View?, offset: Float) {
        view ?: return
        // Cancelling first keeps a running animation from overwriting the new offset; the other
        // axis is zeroed so no offset from the other orientation is left behind.
        view.animate().cancel()
        if (orientation == Orientation.HORIZONTAL) {
            view.translationX = offset
            view.translationY = 0f
        } else {
            view.translationY = offset
            view.translationX = 0f
        }
    }

    /** Moves [view] to [offset] along the flip axis in 200 ms; [endAction] runs when it gets there (not when cancelled). */
    private fun animateView(view: View?, offset: Float, endAction: Runnable? = null) {
        view ?: return
        view.animate().cancel()
        view.animate().apply { if (orientation == Orientation.HORIZONTAL) translationX(offset) else translationY(offset) }.setDuration(200)
            .apply { endAction?.let { withEndAction(it) } }.start()
    }

    /**
     * Picks the component that lies on the flip axis.
     */
    private fun along(dx: Float, dy: Float) = if (orientation == Orientation.HORIZONTAL) dx else dy

    private fun size(): Float = (if (orientation == Orientation.HORIZONTAL) width else height).toFloat()

    /**
     * How far a header or footer must be pulled to be fully shown.
     */
    private fun View.pullSize(): Float {
        // An unmeasured header or footer falls back to a third of the pager: 300 for a pager 900
        // long.
        val s = if (orientation == Orientation.HORIZONTAL) width else height
        return if (s > 0) s.toFloat() else size() / 3
    }
}
