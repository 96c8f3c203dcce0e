package flipboard.app.flipping

import android.graphics.Canvas
import android.view.View

/**
 * A page shown in a [FlippingContainer]: its view, how it draws itself (with any overlay) for the
 * container's position, and the sub-page it currently shows.
 */
interface FlippingPage {
    val view: View

    fun drawOverlay(canvas: Canvas, position: Int)

    fun getCurrentPage(): Int
}
