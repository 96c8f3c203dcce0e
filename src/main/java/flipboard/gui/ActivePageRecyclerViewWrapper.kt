/*
 * Wraps a RecyclerView inside a SwipeRefreshLayout and works out which item views are actually on
 * screen. It reports each visible or invisible transition to ViewVisibilityTracker, and reports
 * visibility percentages of active items through onHeaderViewVisibilityChange. Adapter changes,
 * layout passes, vertical scrolls and child attach or detach events all feed updateVisibleViews or
 * the mark methods. Those listeners exist only after init2 runs, which needs the layout manager
 * and adapter already set. setUserVisible gates the measuring, and every touch event is handed to
 * FloaterManager.
 */
package flipboard.gui

import activepage.ActivePageListener
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import res.SocialLoginUtil
import res.ViewIds
import tracking.ViewVisibilityTracker
import app.startup.FlipboardUiUtils

class ActivePageRecyclerViewWrapper : FrameLayout, ActivePageListener {
    /**
     * Only holders implementing this with isActive true can change headerPosition; the default
     * getter makes every implementer active.
     */
    interface ActivePageItem {
        val isActive: Boolean get() = true
    }

    /**
     * Holds the last value given for an active holder, which is a visible percentage from 0 to 100
     * rather than an adapter position.
     */
    private var headerPosition: Int = 0
    private var elevation: Float = 0f
    /**
     * Set only by setUserVisible; while false, scroll and layout passes skip measuring entirely.
     */
    private var userVisible: Boolean = false

    var onHeaderViewVisibilityChange: ((Int) -> Unit)? = null
    val swipeRefreshLayout: SwipeRefreshLayout
    val recyclerView: RecyclerView
    /**
     * The cast happens on first use, so the RecyclerView must hold a LinearLayoutManager by then
     * or it throws ClassCastException.
     */
    private val layoutManagerLazy = lazy { recyclerView.layoutManager as LinearLayoutManager }
    /**
     * Holds the holders currently reported as visible, so the tracker hears only real transitions
     * and never the same state twice.
     */
    private val visibleHolders: MutableSet<RecyclerView.ViewHolder> = mutableSetOf()
    val floatingViewCoordinator: FloaterManager

    /**
     * Runs before either constructor body, so floatingViewCoordinator already exists when
     * readAttributes sets its offset.
     */
    init {
        swipeRefreshLayout = SwipeRefreshLayout(getContext()).also {
            addView(it)
        }

        recyclerView = RecyclerView(getContext()).also { r ->
            r.id = ViewIds.recyclerView
            swipeRefreshLayout.addView(r)
        }
        floatingViewCoordinator = FloaterManager(this, recyclerView)
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(attrs)
    }

    private val layoutManager: LinearLayoutManager
        get() = layoutManagerLazy.value

    private fun updateHeaderPosition(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ActivePageItem && viewHolder.isActive) {
            // Repeated values are swallowed; for example, passing 0 while headerPosition is
            // already 0 invokes nothing.
            if (headerPosition != position) {
                headerPosition = position
                onHeaderViewVisibilityChange?.invoke(position)
            }
        }
    }

    /**
     * LinearLayoutManager returns -1 for both ends when nothing is laid out, which
     * updateVisibleViews treats as nothing to do.
     */
    private val visibleViewsRange: Pair<Int, Int>
        get() {
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()
            return Pair(first, last)
        }

    fun init2() {
        check(!(recyclerView.layoutManager == null || recyclerView.adapter == null)) { "Calling init() before setting RecyclerView's Layout Manager and Adapter" }
        with(recyclerView) {
            adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    updateVisibleViews(userIsScrolling = false)
                }

                override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                    // check range to skip non visible view holder updates
                    if (positionStart < visibleViewsRange.second) {
                        updateVisibleViews(userIsScrolling = false)
                    }
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    if (positionStart < visibleViewsRange.second) {
                        updateVisibleViews(userIsScrolling = false)
                    }
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    if (positionStart < visibleViewsRange.second) {
                        updateVisibleViews(userIsScrolling = false)
                    }
                }
            })
            // A global layout counts as scrolling so newly laid-out items are measured, not just
            // reset.
            viewTreeObserver.addOnGlobalLayoutListener { updateVisibleViews(userIsScrolling = true) }
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Horizontal-only scrolls leave vertical visibility unchanged, so they are
                    // ignored.
                    if (dy != 0) {
                        updateVisibleViews(userIsScrolling = true)
                    }
                }
            })
            addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    val viewHolder = recyclerView.getChildViewHolder(view)
                    // Attach and detach both reset the holder; the next measuring pass marks it
                    // visible again if it is on screen.
                    markViewInvisible(viewHolder)
                    updateHeaderPosition(viewHolder, 0)
                }

                override fun onChildViewDetachedFromWindow(view: View) {
                    val viewHolder = recyclerView.getChildViewHolder(view)
                    markViewInvisible(viewHolder)
                    updateHeaderPosition(viewHolder, 0)
                }
            })
        }
    }

    private fun updateVisibleViews(userIsScrolling: Boolean) {
        val (first, last) = visibleViewsRange
        if (first == -1 || last == -1 || first > last) {
            return
        }
        (first..last).forEach { currentPosition ->
            val view = layoutManager.findViewByPosition(currentPosition)
            view?.let { theView ->
                val viewHolder = recyclerView.getChildViewHolder(theView)
                // Data changes reset every on-screen holder to invisible, and a later layout or
                // scroll measures them again.
                if (!userIsScrolling) {
                    markViewInvisible(viewHolder)
                    updateHeaderPosition(viewHolder, 0)
                } else if (userVisible) {
                    val visibleRect = Rect()
                    theView.getLocalVisibleRect(visibleRect)
                    // A view of height 200 whose local visible rect spans 50..200 is clipped at
                    // the top: topInside holds, giving 150 * 100 / 200 = 75 percent.
                    val bottomInside = visibleRect.bottom in 1..(theView.height - 1)
                    val topInside = visibleRect.top > 0 && visibleRect.top < theView.height
                    val fullyVisible = visibleRect.top == 0 && visibleRect.bottom == theView.height
                    // partially visible views report the visible share of their height in percent
                    val visiblePercentage = if (bottomInside || topInside) {
                        visibleRect.height() * 100 / theView.height
                    } else if (fullyVisible) {
                        100
                    } else {
                        // Views whose visible rect lies entirely outside their bounds count as 0
                        // percent and are marked invisible.
                        0
                    }
                    val isVisible = visiblePercentage > 0
                    if (isVisible) {
                        markViewVisible(viewHolder)
                        // The percentage itself becomes the header value, so a partly scrolled
                        // active item reports, for example, 75.
                        updateHeaderPosition(viewHolder, visiblePercentage)
                    } else {
                        markViewInvisible(viewHolder)
                        updateHeaderPosition(viewHolder, 0)
                    }
                }
            }
        }
    }

    private fun markViewVisible(viewHolder: RecyclerView.ViewHolder) {
        FlipboardUiUtils.checkUiThread("ActivePageRecyclerViewWrapper:notifyViewVisible")
        if (!visibleHolders.contains(viewHolder)) {
            ViewVisibilityTracker.onVisibilityChanged(viewHolder.itemView, true)
            visibleHolders.add(viewHolder)
        }
    }

    private fun markViewInvisible(viewHolder: RecyclerView.ViewHolder) {
        FlipboardUiUtils.checkUiThread("ActivePageRecyclerViewWrapper:notifyViewInvisible")
        if (visibleHolders.contains(viewHolder)) {
            ViewVisibilityTracker.onVisibilityChanged(viewHolder.itemView, false)
            visibleHolders.remove(viewHolder)
        }
    }

    private fun readAttributes(attrs: AttributeSet) {
        // If the attribute is absent, elevation keeps its current value, which is 0f at this
        // point.
        val a = context.obtainStyledAttributes(attrs, SocialLoginUtil.styleable, 0, 0)
        this.elevation = a.getDimension(SocialLoginUtil.elevation, elevation)
        floatingViewCoordinator.floaterOffset = elevation
        // The TypedArray is recycled only after every value has been read.
        a.recycle()
    }

    public override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every event goes to FloaterManager and its result is returned; super.dispatchTouchEvent
        // isn't called here.
        return floatingViewCoordinator.interceptTouchEvent(ev)
    }

    override fun setUserVisible(visible: Boolean): Boolean {
        this.userVisible = visible
        // Becoming visible measures the on-screen items, while becoming hidden takes the reset
        // branch and marks all of them invisible.
        updateVisibleViews(userIsScrolling = visible)
        floatingViewCoordinator.updateFloaterVisibility(visible)
        // Returns the argument unchanged.
        return visible
    }
}
