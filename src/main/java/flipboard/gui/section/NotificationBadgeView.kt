/*
 * Draws a filled circular badge with a white outline, centered in the view. Both paints are
 * created once; onDraw sizes the circle to the shorter side and shrinks it by the stroke width, so
 * the outline stays inside the bounds.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import resources.R
import androidx.core.content.ContextCompat.getColor
import kotlin.math.min

class NotificationBadgeView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val fillPaint = Paint().apply {
        color = getColor(context, R.color.notification_badge)
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val strokePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimensionPixelSize(R.dimen.notification_badge_stroke).toFloat()
        isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Holds the shorter side, which becomes the diameter; for 20x16px with a 2px stroke,
        // backgroundRadius is (16-2)/2 = 7, and the centered stroke reaches 7+1 = 8px, exactly
        // half of 16.
        val radius = min(width, height).toFloat()
        val strokeInset = strokePaint.strokeWidth
        val backgroundRadius = (radius - strokeInset) / 2

        canvas.drawCircle(cx, cy, backgroundRadius, fillPaint)
        // Drawn after the fill, so the outline sits on top of it.
        canvas.drawCircle(cx, cy, backgroundRadius, strokePaint)

        super.onDraw(canvas)
    }
}
