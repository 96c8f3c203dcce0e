package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The small speech-bubble notch drawn above an item's caption, tying the caption box to the
 * action bar: a triangle in the caption box color, light or (inverted) dark.
 */
class CommentBoxDecorationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val path = android.graphics.Path()

    fun setInverted(inverted: Boolean) {
        paint.color = if (inverted) Color.DKGRAY else Color.WHITE
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = height.toFloat()
        path.reset()
        path.moveTo(size, size)
        path.lineTo(size * 2, 0f)
        path.lineTo(size * 3, size)
        path.close()
        canvas.drawPath(path, paint)
    }
}
