package flipboard.gui.section.item

import android.view.View
import android.view.ViewGroup
import flipboard.gui.MarginViewGroup

/*
 * Measure and layout helpers for children of a MarginViewGroup (they carry MarginLayoutParams),
 * written on the child: sizes include the margins, and GONE children count as 0.
 */

private val View.margins: ViewGroup.MarginLayoutParams?
    get() = layoutParams as? ViewGroup.MarginLayoutParams

/** Measured width plus left and right margins; 0 when GONE. */
internal val View.widthWithMargins: Int
    get() = if (visibility == View.GONE) 0 else measuredWidth + (margins?.let { it.leftMargin + it.rightMargin } ?: 0)

/** Measured height plus top and bottom margins; 0 when GONE. */
internal val View.heightWithMargins: Int
    get() = if (visibility == View.GONE) 0 else measuredHeight + (margins?.let { it.topMargin + it.bottomMargin } ?: 0)

/** Measures the view with the given specs as they are (margins not taken off); GONE views are skipped. */
internal fun View.measureView(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    if (visibility != View.GONE) measure(widthMeasureSpec, heightMeasureSpec)
}

internal fun View.measureWithMargins(parentWidthSpec: Int, widthUsed: Int, parentHeightSpec: Int, heightUsed: Int) =
    MarginViewGroup.measureWithMargins(this, parentWidthSpec, widthUsed, parentHeightSpec, heightUsed)

/** Lays the view out with its top at [top] (plus its margin); returns the height it took with margins. */
internal fun View.layoutFromTop(top: Int, left: Int, right: Int, gravity: Int): Int =
    MarginViewGroup.layoutFromTop(this, top, left, right, gravity)

/** Lays the view out with its bottom at [bottom] (less its margin); returns the height it took with margins. */
internal fun View.layoutFromBottom(bottom: Int, left: Int, right: Int, gravity: Int): Int =
    MarginViewGroup.layoutFromBottom(this, bottom, left, right, gravity)

internal fun ViewGroup.MarginLayoutParams.applyMargins(left: Int, top: Int, right: Int, bottom: Int) =
    setMargins(left, top, right, bottom)
