/*
 * Provides a ViewGroup base whose children carry MarginLayoutParams, plus companion helpers that
 * measure and place one child at a time against an edge or a running cursor. Subclasses measure
 * children through the margin-aware measure methods, then in layout call the layoutFrom* helpers.
 * Each helper positions a child from its measured size, margins and gravity and returns the space
 * it used, so the caller can advance its edge. Every helper treats a null or GONE child as taking
 * no space and places nothing. Helpers cast layoutParams to MarginLayoutParams, which holds for
 * this group's children because checkLayoutParams and the generate methods supply that type.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

abstract class MarginViewGroup : ViewGroup {
    constructor(context: Context) : super(context)
    constructor(context: Context, set: AttributeSet?) : super(context, set)
    constructor(context: Context, set: AttributeSet?, i: Int) : super(context, set, i)

    /**
     * Returning false for other types makes addView replace their params through
     * generateLayoutParams(p), which copies only width and height into new MarginLayoutParams.
     */
    override fun checkLayoutParams(p: LayoutParams?) = p is MarginLayoutParams

    /**
     * Children added without params fill the parent in both directions.
     */
    override fun generateDefaultLayoutParams() = MarginLayoutParams(
            MarginLayoutParams.MATCH_PARENT,
            MarginLayoutParams.MATCH_PARENT
    )

    override fun generateLayoutParams(attrs: AttributeSet) = MarginLayoutParams(context, attrs)

    /**
     * GONE children are not measured, so they keep their previous measured size; a null child is
     * ignored.
     */
    override fun measureChildWithMargins(child: View?, widthMeasureSpec: Int, widthUsed: Int, heightMeasureSpec: Int, heightUsed: Int) {
        if (child == null || child.visibility == GONE) {
            return
        }
        super.measureChildWithMargins(child, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
    }

    /**
     * Measures against the full parent specs, with no space marked as used by siblings.
     */
    protected fun measureChildWithMargins(view: View?, parentWidthSpec: Int, parentHeightSpec: Int) {
        measureChildWithMargins(view, parentWidthSpec, 0, parentHeightSpec, 0)
    }

    /** Same as measureChildWithMargins against the full parent specs. */
    protected fun measureChildView(view: View?, parentWidthSpec: Int, parentHeightSpec: Int) {
        measureChildWithMargins(view, parentWidthSpec, 0, parentHeightSpec, 0)
    }

    override fun generateLayoutParams(p: LayoutParams) = MarginLayoutParams(p)

    companion object {
        /** The companion itself, for callers that name the layout helpers through it. */
        val layoutHelper get() = this

        // Only exact LEFT or RIGHT are honoured; any other gravity centers the child.
        @SuppressLint("RtlHardcoded")
        private fun getHorizontalOffset(view: View, layoutParams: MarginLayoutParams,
                                        width: Int, left: Int, right: Int, gravity: Int): Int {
            // Gravity is first resolved for layout direction, so START and END become LEFT or
            // RIGHT; the whole value is then compared, so a horizontal flag combined with vertical
            // bits takes the centering branch. Centering example: left 0, right 100, margins 10
            // and 20, width 50 gives (100 - 10 - 50 - 20) / 2 + 10 = 20, so the child spans
            // 20..70.
            var offset = left
            when (Gravity.getAbsoluteGravity(gravity, view.layoutDirection)) {
                Gravity.LEFT -> offset += layoutParams.leftMargin
                Gravity.RIGHT -> offset = right - layoutParams.rightMargin - width
                else -> offset += (right - left - layoutParams.leftMargin - width - layoutParams.rightMargin) / 2 + layoutParams.leftMargin
            }
            return offset
        }

        private fun getVerticalOffset(layoutParams: MarginLayoutParams, height: Int, top: Int, bottom: Int, gravity: Int): Int {
            var offset = top
            // Only the vertical bits are compared, so horizontal flags are ignored here. Example:
            // top 0, bottom 100, margins 10 and 20, height 40 centers at (100 - 10 - 40 - 20) / 2
            // + 10 = 25.
            when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.TOP -> offset += layoutParams.topMargin
                Gravity.BOTTOM -> offset = bottom - layoutParams.bottomMargin - height
                else -> offset += (bottom - top - layoutParams.topMargin - height - layoutParams.bottomMargin) / 2 + layoutParams.topMargin
            }
            return offset
        }

        // The cast fails for a visible view holding another params type; measuredHeightWithMargins
        // below falls back instead.
        @JvmStatic
        fun getHeightWithMargins(view: View?): Int {
            return if (view == null || view.visibility == GONE) {
                0
            } else {
                val layoutParams = view.layoutParams as MarginLayoutParams
                layoutParams.topMargin + view.measuredHeight + layoutParams.bottomMargin
            }
        }

        // Horizontal counterpart of getHeightWithMargins, with the same strict cast.
        @JvmStatic
        fun getWidthWithMargins(view: View?): Int {
            return if (view == null || view.visibility == GONE) {
                0
            } else {
                val layoutParams = view.layoutParams as MarginLayoutParams
                layoutParams.leftMargin + view.measuredWidth + layoutParams.rightMargin
            }
        }

        // Centers the measured child in the box, then shifts it by its left and top margins; right
        // and bottom margins are not read. Example: left 0, right 100, width 40, leftMargin 10
        // puts the child's left at 10 + 30 = 40.
        fun layoutCentered(child: View?, left: Int, top: Int, right: Int, bottom: Int) {
            if (child != null && child.visibility != GONE) {
                val layoutParams = child.layoutParams as MarginLayoutParams
                val width = child.measuredWidth
                val height = child.measuredHeight
                val childLeft = layoutParams.leftMargin + left + (right - left - width) / 2
                val childTop = layoutParams.topMargin + top + (bottom - top - height) / 2
                child.layout(childLeft, childTop, childLeft + width, childTop + height)
            }
        }

        // Pins the child's bottom edge bottomMargin above bottom, aligns it horizontally by
        // gravity, and returns its height plus both margins so the caller can raise its bottom
        // cursor by that amount.
        @JvmStatic
        fun layoutFromBottom(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int {
            if (child == null || child.visibility == GONE) {
                return 0
            }
            val layoutParams = child.layoutParams as MarginLayoutParams
            val width = child.measuredWidth
            val height = child.measuredHeight
            val childLeft = getHorizontalOffset(child, layoutParams, width, left, right, gravity)
            val anchorBottom = bottom - layoutParams.bottomMargin
            child.layout(childLeft, anchorBottom - height, childLeft + width, anchorBottom)
            return layoutParams.topMargin + height + layoutParams.bottomMargin
        }

        // Puts the child's left edge leftMargin past left, aligns it vertically by gravity, and
        // returns the width plus both margins for advancing a left-to-right cursor.
        @JvmStatic
        fun layoutFromLeft(child: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (child == null || child.visibility == GONE) {
                return 0
            }
            val layoutParams = child.layoutParams as MarginLayoutParams
            val width = child.measuredWidth
            val height = child.measuredHeight
            val childTop = getVerticalOffset(layoutParams, height, top, bottom, gravity)
            val childLeft = left + layoutParams.leftMargin
            child.layout(childLeft, childTop, childLeft + width, childTop + height)
            return layoutParams.leftMargin + width + layoutParams.rightMargin
        }

        // Mirror of layoutFromLeft: the right edge sits rightMargin inside right, and the same
        // margin-inclusive width is returned.
        @JvmStatic
        fun layoutFromRight(child: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (child == null || child.visibility == GONE) {
                return 0
            }
            val layoutParams = child.layoutParams as MarginLayoutParams
            val width = child.measuredWidth
            val height = child.measuredHeight
            val childTop = getVerticalOffset(layoutParams, height, top, bottom, gravity)
            val anchorRight = right - layoutParams.rightMargin
            child.layout(anchorRight - width, childTop, anchorRight, childTop + height)
            return layoutParams.leftMargin + width + layoutParams.rightMargin
        }

        // Stacking counterpart of layoutFromBottom: the top edge goes at top plus topMargin, and
        // the height with margins is returned.
        @JvmStatic
        fun layoutFromTop(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (child == null || child.visibility == GONE) {
                return 0
            }
            val layoutParams = child.layoutParams as MarginLayoutParams
            val width = child.measuredWidth
            val height = child.measuredHeight
            val childLeft = getHorizontalOffset(child, layoutParams, width, left, right, gravity)
            val childTop = top + layoutParams.topMargin
            child.layout(childLeft, childTop, childLeft + width, childTop + height)
            return layoutParams.topMargin + height + layoutParams.bottomMargin
        }

        // Returns a signed advance, positive left-to-right and negative right-to-left, where left
        // serves as the right edge, so a caller can always add the result to its cursor. Example:
        // a child 30 wide with margins of 5 returns 40 or -40.
        fun layoutHorizontal(child: View?, left: Int, top: Int, bottom: Int, gravity: Int, leftToRight: Boolean): Int {
            return if (leftToRight) layoutFromLeft(child, left, top, bottom, gravity)
            else -layoutFromRight(child, left, top, bottom, gravity)
        }

        // Same for a cursor running the other way: left-to-right it packs from right and returns a
        // negative advance; otherwise it treats right as a left edge and returns a positive one.
        fun layoutHorizontalReversed(child: View?, right: Int, top: Int, bottom: Int, gravity: Int, leftToRight: Boolean): Int {
            return if (leftToRight) -layoutFromRight(child, right, top, bottom, gravity)
            else layoutFromLeft(child, right, top, bottom, gravity)
        }

        // Companion form of the protected measure overloads, usable without a parent instance.
        fun measureChild(view: View?, parentWidthSpec: Int, parentHeightSpec: Int) {
            measureWithMargins(view, parentWidthSpec, 0, parentHeightSpec, 0)
        }

        // Margins plus the space already used are subtracted from the parent spec before the
        // child's own width or height request is applied; the parent's padding is not subtracted.
        fun measureWithMargins(view: View?, parentWidthSpec: Int, widthUsed: Int, parentHeightSpec: Int, heightUsed: Int) {
            if (view == null || view.visibility == GONE) return
            val layoutParams = view.layoutParams as MarginLayoutParams
            view.measure(
                    getChildMeasureSpec(parentWidthSpec, layoutParams.leftMargin + layoutParams.rightMargin + widthUsed, layoutParams.width),
                    getChildMeasureSpec(parentHeightSpec, layoutParams.topMargin + layoutParams.bottomMargin + heightUsed, layoutParams.height)
            )
        }

        /** The view's measured height plus its top and bottom margins; 0 for a null or GONE view. */
        fun measuredHeightWithMargins(view: View?): Int {
            if (view == null || view.visibility == GONE) return 0
            // Params of another type fall back to the bare measured height instead of throwing.
            val layoutParams = view.layoutParams as? MarginLayoutParams ?: return view.measuredHeight
            return view.measuredHeight + layoutParams.topMargin + layoutParams.bottomMargin
        }
    }
}
