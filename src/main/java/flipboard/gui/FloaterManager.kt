/*
 * Overlays floater views on a frame layout above a RecyclerView and keeps each one aligned with a
 * list item. Floaters are keyed by an int that attached view holders report through CountProvider.
 * The attach listener links each key to its item view and adapter position, and every vertical
 * scroll runs positionFloater again for all floaters. While expanded, a floater stops at
 * floaterOffset minus its collapse distance instead of scrolling off the top. A dismiss animates
 * it back to its item.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import res.R
import kotlin.math.abs
import kotlin.math.roundToInt
import toolbox.mapValueToRange
import toolbox.screenHeight
import views.show

class FloaterManager(containerFrameLayout: FrameLayout, recyclerView: RecyclerView) {
    private val container = containerFrameLayout
    private val context: Context = containerFrameLayout.context
    private val contentView = containerFrameLayout.getChildAt(0)
    /**
     * The cast runs on first use, so the RecyclerView must have a LinearLayoutManager before the
     * first scroll, attach or addFloater call, or it throws ClassCastException.
     */
    private val layoutManager: LinearLayoutManager by lazy { recyclerView.layoutManager as LinearLayoutManager}
    private val floaterElevation = context.resources.getDimension(R.dimen.floater_elevation)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * Upper bound used when computing an expanded floater's offset; the lowest translationY that
     * floater may reach is this minus its collapse distance.
     */
    var floaterOffset = 0f
    private var floatersEnabled = false
    private var dragging = false
    private var touchStartY = 0
    private val hitRect = Rect()

    var collapseCallback: () -> Unit = {}

    private val floaters = mutableMapOf<Int, FloaterInfo>()

    init {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Horizontal-only scrolls leave item tops unchanged, so floaters are repositioned
                // only when dy is nonzero.
                if (dy != 0) {
                    floaters.forEach { entry ->
                        val floaterInfo = entry.value
                        positionFloater(floaterInfo)
                    }
                }
            }
        })

        recyclerView.addOnChildAttachStateChangeListener(FloaterChildAttachListener(recyclerView))
    }

    fun addFloater(floater: Floater<out View>, position: Int) {
        if (floaters.containsKey(position)) {
            removeFloater(position)
        }
        // position starts at NO_POSITION, so the positionFloater call below hides the new floater
        // until an attach callback for its key fills in position.
        val floaterInfo = FloaterInfo(floater)
        floaters[position] = floaterInfo
        container.addView(floater.view)
        floater.setOnFloaterDismissListener(dismissListener)
        positionFloater(floaterInfo)
    }

    // Routes the event to the floater under the pointer as well as to the content view;
    // the floater's gesture is cancelled once the pointer moves beyond the touch slop.
    fun interceptTouchEvent(ev: MotionEvent): Boolean {
        val x = ev.x.roundToInt()
        val y = ev.y.roundToInt()
        // Looked up again for every event, so on MOVE and UP this is whichever visible floater is
        // under the pointer at that moment, or null.
        val toolbarContainer = floaters.entries.find { hitTest(it.value.floater.view, x, y) }?.value?.floater?.view

        return when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = toolbarContainer != null
                if (dragging) {
                    touchStartY = y
                    toolbarContainer?.let { dispatchTouch(it, ev) }
                }
                dispatchTouch(contentView, ev)
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    // Example: with touchSlop 16 and a down at y 300, a move to y 316 cancels the
                    // floater's gesture, and later events go only to the content view.
                    if (abs(y - touchStartY) >= touchSlop) {
                        dragging = false
                        toolbarContainer?.let { cancelTouch(it, ev) }
                    }
                }
                dispatchTouch(contentView, ev)
            }
            MotionEvent.ACTION_UP -> {
                if (dragging && hitTest(toolbarContainer, x, y)) {
                    // The tap belongs to the floater, so the content view only gets a cancel.
                    toolbarContainer?.let { dispatchTouch(it, ev) }
                    cancelTouch(contentView, ev)
                    true
                } else {
                    dispatchTouch(contentView, ev)
                }
            }
            else -> dispatchTouch(contentView, ev)
        }
    }

    fun updateFloaterVisibility(isVisible: Boolean) {
        floaters.forEach {
            // A floater shows only when the global flag is on and positionFloater last marked it
            // in range.
            val shown = isVisible && it.value.visible
            it.value.floater.view.show(shown)
            // Hidden floaters are INVISIBLE too, so hitTest passes them no taps.
            it.value.floater.view.visibility = if (shown) View.VISIBLE else View.INVISIBLE
        }
        floatersEnabled = isVisible
    }

    fun dismissAll() {
        // Iterates over a copy because removeFloater deletes entries from floaters, which would
        // break iteration over the live map.
        floaters.toMap().forEach {
            removeFloater(it.key)
        }
    }

    fun removeFloater(position: Int) {
        floaters[position]?.let { floaterInfo ->
            floaterInfo.floater.apply {
                setOnFloaterDismissListener(null)
                val v = view
                v.show(false)
                container.removeView(v)
            }
        }
        floaters.remove(position)
    }

    private fun positionFloater(floaterInfo: FloaterInfo) {
        val floater = floaterInfo.floater
        val floaterView = floater.view
        val position = floaterInfo.position
        val finalFloaterView = floaterInfo.view
        // While the item view is attached, its current top becomes the target. After detach the
        // last stored top is kept, but the targetY getter swaps in plus or minus screenHeight when
        // position is outside the visible range.
        if (finalFloaterView != null) {
            floaterInfo.targetY = finalFloaterView.top
        }

        // Items below the last visible row always hide. Items above the first visible row stay
        // shown only while expanded, so they can stay pinned at the top.
        if (position != RecyclerView.NO_POSITION &&
                position <= layoutManager.findLastVisibleItemPosition() &&
                (position >= layoutManager.findFirstVisibleItemPosition() || floaterInfo.expanded)
        ) {
            val max = floaterOffset
            val min = max - floater.getCollapseDistance()
            // Puts the floater's top on its item's top; e.g. an item top of -200 with a floater
            // top of 0 gives -200.
            val defaultTranslationY = (floaterInfo.targetY - floaterView.top).toFloat()
            floaterView.translationY =
                if (floaterInfo.expanded) defaultTranslationY.coerceAtLeast(min) else defaultTranslationY
            if (floaterInfo.expanded) {
                // translationY is capped at max before mapValueToRange turns it into the offset
                // passed to the floater.
                floaterInfo.offset = (floaterView.translationY.coerceAtMost(max)).mapValueToRange(max, min)
                floater.setOffset(floaterInfo.offset)
            }

            floaterView.elevation =
                if (floaterInfo.expanded && floaterView.translationY == min) floaterElevation else 0f
            floaterView.show(floatersEnabled)
            floaterInfo.visible = true
            floaterView.visibility = if (floatersEnabled) View.VISIBLE else View.INVISIBLE
        } else {
            floaterView.show(false)
            floaterInfo.visible = false
            floaterView.visibility = View.INVISIBLE
        }
    }

    private fun cancelTouch(view: View, event: MotionEvent) {
        // A copy is sent so the caller's event keeps its action; recycle returns the copy to the
        // MotionEvent pool.
        val c = MotionEvent.obtain(event)
        c.action = MotionEvent.ACTION_CANCEL
        view.dispatchTouchEvent(c)
        c.recycle()
    }

    private val dismissListener = object: PositionListener {
        override fun onPositionSelected(position: Int) {
            val floaterInfo = floaters[position] ?: return
            val floater = floaterInfo.floater
            val floaterView = floater.view

            val startFraction = floaterInfo.offset
            // Cleared before animating, so positionFloater stops clamping to min and hides the
            // floater once its item is above the visible range.
            floaterInfo.expanded = false
            floaterView.animate()
                .setDuration(300)
                .translationY((floaterInfo.targetY - floaterView.top).toFloat())
                .setUpdateListener {
                    // Decays linearly to 0; e.g. starting at 0.8, the offset is 0.4 halfway
                    // through the 300 ms animation.
                    floaterInfo.offset = startFraction * (1f - it.animatedFraction)
                    floater.setOffset(floaterInfo.offset)
                }
                .setListener(FloaterAnimatorListener(floaterView))
                .start()
        }
    }

    private inner class FloaterAnimatorListener(private val view: View) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            view.elevation = 0f
            // Hides the floater when its translated bottom, measured from its layout top, is at or
            // above floaterOffset; e.g. with height 120 and floaterOffset 100 it hides at
            // translationY -20 or less. collapseCallback runs in every case.
            if (view.translationY <= -view.height + floaterOffset) {
                view.show(false)
                view.visibility = View.INVISIBLE
            }
            collapseCallback()
        }
    }

    private fun dispatchTouch(view: View, event: MotionEvent): Boolean {
        // view.x and view.y include translation. The event is moved into the view's own
        // coordinates and then shifted back, so the same event can be dispatched to the next view
        // unchanged.
        event.offsetLocation(-view.x, -view.y)
        val eventConsumed = view.dispatchTouchEvent(event)
        event.offsetLocation(view.x, view.y)
        return eventConsumed
    }

    private fun hitTest(view: View?, x: Int, y: Int): Boolean {
        // Only VISIBLE views can be hit. getHitRect fills the shared hitRect in container
        // coordinates, with translation included.
        return view?.takeIf { it.visibility == View.VISIBLE }?.run {
            getHitRect(hitRect)
            hitRect.contains(x, y)
        } ?: false
    }

    private inner class FloaterInfo(val floater: Floater<out View>) {
        var view: View? = null
        var visible = false
        var offset = 0f
        var targetY = 0
            get() =
                when {
                    // If the floater's position is above the visible region, just translate it to above the screen.
                    position < layoutManager.findFirstVisibleItemPosition() -> -screenHeight()
                    // If the floater's position is below the visible region, just translate it to below the screen.
                    position > layoutManager.findLastVisibleItemPosition() -> screenHeight()
                    else -> field
                }
        var position = RecyclerView.NO_POSITION

        /**
         * Starts true, so a new floater pins at the top; only the dismiss listener sets it false.
         */
        var expanded = true
    }

    private inner class FloaterChildAttachListener(private val recyclerView: RecyclerView) : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewDetachedFromWindow(view: View) {
            val holder = recyclerView.getChildViewHolder(view)
            if (holder is CountProvider) {
                // Keys come from CountProvider.getCount(), matching the keys used by addFloater;
                // dropping the view freezes targetY at the item's last seen top.
                floaters[holder.getCount()]?.view = null
            }
        }

        override fun onChildViewAttachedToWindow(view: View) {
            val holder = recyclerView.getChildViewHolder(view)
            if (holder is CountProvider) {
                floaters[holder.getCount()]?.apply {
                    this.view = holder.itemView
                    position = holder.adapterPosition
                }
            }
        }
    }
}
