/*
 * Shows a carousel page whose optional child view sits above a horizontal list of an item's
 * similar stories. bind builds the list adapter from the item, and setChildView supplies the upper
 * view. The measure pass gives the list its own height first and the child whatever is left.
 * Layout also records where the list starts, so touch interception can leave gestures on the list
 * to the RecyclerView. Visibility changes switch the activity's touch interception off and back
 * on.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import util.findActivity
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.section.PageEventListener
import flipboard.gui.section.StoryRoundupAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import ek.PageLifecycle
import resources.R

/**
 * A `CarouselPage` for displaying a Roundup of multiple other possible item choices
 */
class SimilarItemsView(context: Context) : MarginViewGroup(context), CarouselPage, PageLifecycle {
    private var childView: CarouselPage? = null
    private val recyclerView: RecyclerView by bindView(R.id.similar_items_view)
    var adapter: StoryRoundupAdapter? = null
    lateinit var section: Section
    lateinit var feedItem: FeedItem
    /**
     * Top edge of the touch pass-through band, set by onLayout; presses and drags at or below it
     * are not intercepted.
     */
    private var touchThresholdY = 0
    /**
     * Always reset to 0 in onLayout, so the horizontal test passes for any x at or to the right of
     * the left edge.
     */
    private var touchThresholdX = 0
    var sectionViewUsageTracker: PageEventListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.similar_items_view, this)
    }

    fun isScrollable(targetPage: Int): Boolean = false

    /**
     * While shown, the activity's touch interception is updated with both flags false; when
     * hidden, its earlier state is restored. The argument is returned unchanged.
     */
    override fun onPageVisibilityChanged(visible: Boolean): Boolean {
        if (visible) {
            findActivity().updateTouchInterception(false, false)
        } else {
            findActivity().restoreTouchState()
        }
        return visible
    }

    /**
     * Must run before getItem, since feedItem is lateinit and reading it first throws.
     */
    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        feedItem = item
        // A missing similar-items list yields an empty adapter rather than a failure.
        val relatedItems = item.similarItems ?: emptyList()
        adapter = StoryRoundupAdapter(context, section, relatedItems)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager
        val space = resources.getDimensionPixelSize(R.dimen.loose_padding_double)
        // bind can run more than once on the same view; adding the decoration only when none
        // exists keeps the spacing from stacking on each rebind.
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(SpacingDecoration(space))
        }

        recyclerView.adapter = adapter
    }

    override fun getView(): SimilarItemsView = this

    override fun getItem(): FeedItem = feedItem

    fun isCollapsible(): Boolean = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Don't intercept touches on the bottom list. Let that scroll horizontally unimpeded.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && ev.x >= touchThresholdX && ev.y >= touchThresholdY) {
            return false
        }
        if (ev.actionMasked == MotionEvent.ACTION_MOVE && ev.x >= touchThresholdX && ev.y >= touchThresholdY) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val contentWidth = width - paddingRight
        val yPos = MarginViewGroup.layoutFromTop(childView?.view, paddingTop, paddingLeft, contentWidth, Gravity.CENTER)
        MarginViewGroup.layoutFromTop(recyclerView, yPos, paddingLeft, contentWidth, Gravity.CENTER)
        // Measured up from the bottom edge by the list's measured height, so the pass-through band
        // is exactly that tall.
        touchThresholdY = (bottom - top) - recyclerView.measuredHeight
        touchThresholdX = 0
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // The view takes the full spec sizes whatever the measure mode.
        setMeasuredDimension(widthSize, heightSize)
        measureChildWithMargins(recyclerView, widthMeasureSpec, heightMeasureSpec)
        // The child gets exactly the height that the list and its margins leave; for example, an
        // 800 px view minus a 300 px list gives 500.
        val remainingSpaceHeight = heightSize - MarginViewGroup.getHeightWithMargins(recyclerView)
        measureChildWithMargins(childView?.view,
                MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(remainingSpaceHeight, MeasureSpec.EXACTLY))
    }

    /**
     * Adds the child's view without removing any earlier one; only the latest child is measured
     * and laid out.
     */
    fun setChildView(childViewHolder: CarouselPage) {
        childView = childViewHolder
        addView(childViewHolder.view)
    }

    class SpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Each item gets spacing on both sides, so adjacent items are twice the spacing apart
            // and each end has one spacing.
            outRect.left = spacing
            outRect.right = spacing
        }
    }
}
