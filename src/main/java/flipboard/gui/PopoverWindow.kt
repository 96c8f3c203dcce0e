/*
 * Shows a hint bubble with an arrow beside an anchor view, inside a popup window that fills the
 * whole window. Filling the window lets it paint an optional color over everything, cut a round
 * hole over the anchor and see every touch. The outer class owns showing and hiding. show saves
 * and clears the anchor's long-click and tooltip, registers for back presses and app dismiss
 * events, and dismiss undoes these and calls onDismiss. The inner PopoverLayout finds the anchor
 * in its own coordinates, picks the side facing the window's larger half, places the content and
 * the arrow there, and then sends each touch to the anchor, to dismissal or on through.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import res.ColorRes2
import res.DimenRes
import res.LayoutIds
import res.Styles
import res.ViewIds
import toolbox.AppEvents
import toolbox.clamp
import util.getColor
import util.getColorCompat
import toolbox.getRelativeLocation
import toolbox.getStatusBarHeight
import toolbox.isEventInRect
import toolbox.isEventInView
import util.setTextOrGone
import toolbox.toObservable
import toolbox.unwrapContext
import util.bindToView
import ui.checkUiThread
import util.findActivity

/**
 * Because it is a back-press listener, a back press while shown closes the popover; show registers
 * this and dismiss removes it.
 */
class PopoverWindow /**
 * Create, but do not show, a popover window.
 *
 * @param anchorView       The view to attach the popover to.
 * @param orientation      Whether the popover sits above/below or left/right of the anchor.
 * @param tooltipEnabled   If true, a hole is cut over the anchor, touches there are passed on to the anchor,
 *                         and the anchor's long-click and tooltip are suspended while the popover is shown.
 * @param paintColor       If non-null, this color is painted over the whole window behind the popover.
 * @param hintText         The string to appear in the popover.
 * @param actionText       If non-null, text for a button that will dismiss the popover.
 * @param useDarkStyle     If true, renders a dark colored popover instead of a light one.
 * @param onDismiss        Called back whenever the [dismiss] method runs.
 * @param onActionComplete Called back after the popover was dismissed by a tap on the anchor.
 */ (
        context: Context,
        private val anchorView: View,
        private val orientation: Orientation,
        private val tooltipEnabled: Boolean = true,
        paintColor: Int? = null, hintText: String, actionText: String? = null,
        useDarkStyle: Boolean,
        private val onDismiss: (() -> Unit)? = null,
        private val onActionComplete: ((PopupWindow) -> Unit)? = null
) : PopupWindow(context), FlipboardActivity.OnBackPressedListener {

    // The hint and action TextViews that init fills are looked up inside this inflated view.
    private val contentView: View = if (useDarkStyle) View.inflate(context, LayoutIds.popover_dark, null) else View.inflate(context,
            LayoutIds.popover_light, null)
    // Hold the anchor's tooltip and long-click state from show so dismiss can put them back; they
    // are only touched when tooltipEnabled is true.
    private var savedTooltipText: CharSequence? = null
    private var savedLongClickable: Boolean = true
    // Holds the dark or light popover color resource, matching the chosen layout; PopoverLayout
    // passes it to the arrow's setPaintColor so the arrow is drawn in that color.
    private val arrowSize: Int = if (useDarkStyle) getColorCompat(context, ColorRes2.popover_color_dark) else getColorCompat(context,
            ColorRes2.popover_color_light)
    // Without a paintColor the layout's background paint keeps its transparent color.
    private val container: PopoverLayout = PopoverLayout(context, contentView, arrowSize).apply {
        paintColor?.let { setBackgroundPaintColor(it) }
    }

    /**
     * Determine whether this popover should be dismissable by clicking inside the bounds of its content.
     */
    var dismissable: Boolean = false

    enum class Orientation {
        VERTICAL, // popover is above or below the anchor
        HORIZONTAL // popover is left or right of the anchor
    }

    // Resolves the string resources and hands them to the primary constructor; a null
    // actionTextRes becomes a null action text.
    constructor(
            context: Context,
            anchorView: View,
            orientation: Orientation,
            tooltipEnabled: Boolean = true,
            paintColor: Int? = null,
            hintTextRes: Int, actionTextRes: Int? = null,
            useDarkStyle: Boolean, onDismiss: (() -> Unit)? = null,
            onActionComplete: ((PopupWindow) -> Unit)? = null)
            : this(context, anchorView, orientation, tooltipEnabled, paintColor,
            context.getString(hintTextRes), actionTextRes?.let { actionTextRes -> context.getString(actionTextRes) },
            useDarkStyle, onDismiss, onActionComplete)

    init {

        animationStyle = Styles.PopoverAnimation
        setBackgroundDrawable(null)
        // Full-size width and height, together with the null background, let the container cover
        // the window and draw its own backdrop.
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        setContentView(container)
        isOutsideTouchable = true
        contentView.findViewById<TextView>(ViewIds.popover_hint).setText(hintText)
        val actionLink = contentView.findViewById<TextView>(ViewIds.popover_action)
        actionLink.setTextOrGone(actionText)
        // The action button only dismisses, so the popover goes through the same restore steps as
        // any other close.
        actionLink.setOnClickListener { dismiss() }
    }

    override fun handleBackPressed(): Boolean {
        // isShowing is read before dismiss, which clears it; the return value tells the activity
        // whether the back press was consumed.
        val isShowing = isShowing
        if (isShowing) {
            dismiss()
        }
        return isShowing
    }

    // Every call restores state, unregisters and invokes onDismiss, even when the popover was
    // already hidden. The tooltip is only restored on API 26 and up, the same as where show saved
    // it.
    override fun dismiss() {
        checkUiThread("PopoverWindow:dismiss")
        if (tooltipEnabled) {
            anchorView.isLongClickable = savedLongClickable
            if (Build.VERSION.SDK_INT >= 26) {
                anchorView.tooltipText = savedTooltipText
            }
        }
        isFocusable = false
        super.dismiss()
        val context = unwrapContext(anchorView.context)
        if (context is FlipboardActivity) {
            context.removeOnBackPressedListener(this)
        }
        if (onDismiss != null) {
            onDismiss.invoke()
        }
    }

    /**
     * Show the popover window, using the already specified anchor/orientation.
     */
    fun show() {
        // The context is unwrapped to reach the activity; nothing is shown, saved or registered
        // for a finishing activity.
        val context = unwrapContext(anchorView.context)
        if (context is Activity && context.isFinishing) {
            return
        }
        checkUiThread("PopoverWindow:show")
        // Clearing long-click and the tooltip keeps a press on the anchor through the hole from
        // also starting those behaviours while the popover is up.
        if (tooltipEnabled) {
            // Both are restored in dismiss()
            savedLongClickable = anchorView.isLongClickable
            anchorView.isLongClickable = false
            if (Build.VERSION.SDK_INT >= 26) {
                savedTooltipText = anchorView.tooltipText
                anchorView.tooltipText = null
            }
        }
        // Position and gravity are zero because the window fills the screen; PopoverLayout places
        // the bubble itself.
        showAtLocation(anchorView, 0, 0, 0)
        isFocusable = true
        if (context is FlipboardActivity) {
            context.addOnBackPressedListener(this)
        }
        // Dismiss on a matching app event while the activity is not finishing
        toObservable(AppEvents.events()).bindToView(container)
                .doOnNext { message ->
                    if (message is AppEvents.Message.Dismiss) {
                        // A Dismiss event closes the popover only while its activity is not
                        // finishing.
                        if (!container.findActivity().isFinishing) {
                            dismiss()
                        }
                    }
                }
                .subscribe()
    }

    // Full-window layout that places the content and the arrow next to the anchor
    private inner class PopoverLayout(context: Context, private val contentView: View, arrowSize: Int) : FrameLayout(context) {

        private val arrow: TriangleView = TriangleView(context)
        /**
         * pointsLeft and above are set in onMeasure and read in onLayout, so layout depends on a
         * measure pass having run.
         */
        private var pointsLeft: Boolean = false
        private var above: Boolean = false
        /**
         * Holds the anchor's bounds in this layout's coordinates. It is refreshed on every measure
         * and shared by the drawing, layout and touch code.
         */
        private val anchorRect: Rect = Rect()
        private val anchorLocation: IntArray = IntArray(2)
        private var backgroundColor: Int = getColor(context, android.R.color.transparent)
        /**
         * True while the current gesture started inside the anchor hole, so the matching UP or
         * CANCEL is forwarded to the anchor.
         */
        private var touched: Boolean = false
        private val backgroundPaint: Paint = Paint().apply {
            style = Paint.Style.FILL
            color = backgroundColor
        }
        /**
         * CLEAR mode erases whatever is already on the canvas where it draws, which cuts the hole
         * through the background paint.
         */
        private val clearPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Used to cut a hole over the anchor
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

        fun setBackgroundPaintColor(color: Int) {
            backgroundPaint.color = color
            backgroundColor = color
        }

        init {
            addView(contentView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT))
            arrow.setPaintColor(arrowSize)
            arrow.setSize(context.resources.getDimensionPixelSize(DimenRes.popover_arrow_width),
                    context.resources.getDimensionPixelSize(DimenRes.popover_arrow_height))
            addView(arrow)
        }

        override fun dispatchDraw(canvas: Canvas) {
            // Order matters here: backdrop first, then the hole, then the children, so the hole
            // never erases the content or the arrow.
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
            if (tooltipEnabled) {
                // The circle's diameter is the anchor's width; a 48 px wide anchor gets a 24 px
                // radius around its exact center.
                canvas.drawCircle(anchorRect.exactCenterX(), anchorRect.exactCenterY(),
                        anchorRect.width() / 2f, clearPaint)
            }
            super.dispatchDraw(canvas)
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val arrowLeft: Int
            val arrowTop: Int
            val contentLeft: Int
            val contentTop: Int
            if (orientation == Orientation.VERTICAL) {
                // The arrow is centered on the anchor and is not clamped, so it keeps pointing at
                // the anchor even when the content is pushed back inside the window.
                arrowLeft = anchorRect.left + (anchorView.measuredWidth - arrow.measuredWidth) / 2
                arrowTop = if (above) anchorRect.top - arrow.measuredHeight else anchorRect.bottom
                // The content is centered on the anchor, then clamped into the window. With width
                // 1080, content 400 and anchor left 1000 and width 60, centering gives 830, which
                // is clamped to 680.
                contentLeft = clamp(anchorRect.left + (anchorView.measuredWidth - contentView.measuredWidth) / 2,
                        0, r - l - contentView.measuredWidth)
                // Above the anchor, the content's bottom sits on the arrow's top; below it, the
                // content starts under the arrow.
                contentTop = if (above) anchorRect.top - contentView.measuredHeight - arrow.measuredHeight else anchorRect.bottom + arrow.measuredHeight
            } else {
                arrowLeft = if (pointsLeft) anchorRect.left - arrow.measuredWidth else anchorRect.right
                arrowTop = anchorRect.top + (anchorView.measuredHeight - arrow.measuredHeight) / 2
                // The horizontal case mirrors the vertical one: the arrow touches the anchor's
                // side and the content sits beyond it, with its top clamped into the window
                // height.
                contentLeft = if (pointsLeft) anchorRect.left - contentView.measuredWidth - arrow.measuredWidth else anchorRect.right + arrow.measuredWidth
                contentTop = clamp(anchorRect.top + (anchorView.measuredHeight - contentView.measuredHeight) / 2, 0,
                        b - t - contentView.measuredHeight)
            }
            arrow.layout(arrowLeft, arrowTop, arrowLeft + arrow.measuredWidth, arrowTop + arrow.measuredHeight)
            contentView.layout(contentLeft, contentTop, contentLeft + contentView.measuredWidth,
                    contentTop + contentView.measuredHeight)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The arrow is measured first because its size is subtracted from the room left for
            // the content.
            arrow.measure(widthMeasureSpec, heightMeasureSpec)
            getRelativeLocation(anchorView, this, anchorLocation)
            anchorRect.set(anchorLocation[0], anchorLocation[1], anchorLocation[0] + anchorView.width,
                    anchorLocation[1] + anchorView.height)
            val width = View.MeasureSpec.getSize(widthMeasureSpec)
            val height = View.MeasureSpec.getSize(heightMeasureSpec)
            val contentMinWidth: Int
            val contentMinHeight: Int
            if (orientation == Orientation.VERTICAL) {
                // The content goes above when the anchor's center is at or below the middle. With
                // height 2000 and an anchor at top 1500 and height 100, the center is 1550 ≥ 1000,
                // so it goes above.
                above = anchorRect.top + anchorView.height / 2 >= height / 2
                if (above) {
                    // Room above is the anchor top minus the arrow and the status bar; in the
                    // example, with an arrow of 30 and a status bar of 60, the bound is 1410.
                    contentMinHeight = anchorRect.top - arrow.measuredHeight - getStatusBarHeight(context)
                    arrow.setPointDirection(TriangleView.Direction.DOWN)
                } else {
                    contentMinHeight = height - anchorRect.bottom - arrow.measuredHeight
                    arrow.setPointDirection(TriangleView.Direction.UP)
                }
                // Across the anchor's axis, the content is capped at popover_max_content_size and
                // at the available size.
                contentMinWidth = Math.min(width, resources.getDimensionPixelSize(DimenRes.popover_max_content_size))
            } else {
                pointsLeft = anchorRect.left + anchorView.width / 2 >= width / 2
                if (pointsLeft) {
                    contentMinWidth = anchorRect.left - arrow.measuredWidth
                    arrow.setPointDirection(TriangleView.Direction.RIGHT)
                } else {
                    contentMinWidth = width - anchorRect.right - arrow.measuredWidth
                    arrow.setPointDirection(TriangleView.Direction.LEFT)
                }
                contentMinHeight = Math.min(height - getStatusBarHeight(context), resources.getDimensionPixelSize(
                        DimenRes.popover_max_content_size))
            }
            // The two values act as AT_MOST bounds, so a short hint still wraps its own size.
            contentView.measure(
                    View.MeasureSpec.makeMeasureSpec(contentMinWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(contentMinHeight, View.MeasureSpec.AT_MOST))
            // The layout always takes the full size it is offered, so it covers the popup window.
            setMeasuredDimension(width, height)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            val eventInAnchor = isEventInRect(event, anchorRect)
            if (tooltipEnabled) {
                // pass touches that start inside the hole on to the anchor
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> if (eventInAnchor) {
                        touched = true
                        // Each forwarded event is a copy that is recycled after use, leaving the
                        // original free for the checks below.
                        val anchorMotionEvent = MotionEvent.obtain(event)
                        anchorView.onTouchEvent(anchorMotionEvent)
                        anchorMotionEvent.recycle()
                    }
                    MotionEvent.ACTION_UP -> if (touched) {
                        touched = false
                        val anchorMotionEvent = MotionEvent.obtain(event)
                        anchorView.onTouchEvent(anchorMotionEvent)
                        anchorMotionEvent.recycle()
                    }
                    MotionEvent.ACTION_MOVE -> if (touched && !eventInAnchor) {
                        touched = false
                        val anchorMotionEvent = MotionEvent.obtain(event)
                        // Leaving the hole mid-gesture sends the anchor a CANCEL instead of a
                        // MOVE, so it drops its pressed state.
                        anchorMotionEvent.action = MotionEvent.ACTION_CANCEL
                        anchorView.onTouchEvent(anchorMotionEvent)
                        anchorMotionEvent.recycle()
                    }
                }
            }

            // Every touch in the hole is consumed. An UP there dismisses first and then calls
            // onActionComplete, so onDismiss runs before it.
            if (tooltipEnabled && eventInAnchor) {
                if (event.action == MotionEvent.ACTION_UP) {
                    dismiss()
                    onActionComplete?.let { onActionComplete -> onActionComplete(this@PopoverWindow) }
                }
                return true
            } else if (isEventInView(event, contentView)) {
                // Touches on the content are only consumed when dismissable is set; otherwise they
                // return false below.
                if (dismissable) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        dismiss()
                    }
                    return true
                }
            } else if (isOutsideTouchable) {
                dismiss()
                return true
            }
            return false
        }
    }
}
