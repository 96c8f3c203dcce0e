/*
 * Holds a single busy spinner centered in the frame, added once at construction, sized as a square
 * from the busy_view_size dimension and tinted with a color filter built from busy_view_tint.
 */
package app.startup

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import flipboard.gui.FLBusyView
import dk.ColorUtils
import res.ColorIds
import res.DimenRes

/**
 * Busy view with default size.
 */
class BusyFrameLayout(context: Context) : FrameLayout(context) {
    init {
        val busy = FLBusyView(context)
        val size = busy.resources.getDimensionPixelSize(DimenRes.busy_view_size)
        busy.layoutParams = LayoutParams(size, size, Gravity.CENTER)
        busy.indeterminateDrawable.colorFilter = ColorUtils.colorFilter(busy.context, ColorIds.busy_view_tint)
        addView(busy)
    }
}
