package flipboard.app.flipping

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The container pages are flipped in. [currentPosition] is the page shown; [refresh] redraws
 * it after a page's content changed (e.g. an image arrived).
 */
open class FlippingContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    var currentPosition = 0

    open fun refresh() {
        invalidate()
    }
}
