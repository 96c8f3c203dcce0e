package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet

/**
 * Text view that underlines the characters from [underlineLowerBound] (inclusive) to
 * [underlineUpperBound] (exclusive); nothing while either bound is unset (-1).
 */
class FLPartialUnderlineTextView(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs) {
    var underlineLowerBound = -1
        set(value) {
            field = value
            invalidate()
        }
    var underlineUpperBound = -1
        set(value) {
            field = value
            invalidate()
        }
    private val underlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val textLayout = layout ?: return
        if (underlineLowerBound < 0 || underlineUpperBound <= underlineLowerBound || underlineUpperBound > text.length) {
            return
        }
        underlinePaint.color = currentTextColor
        underlinePaint.strokeWidth = resources.displayMetrics.density * 2
        val firstLine = textLayout.getLineForOffset(underlineLowerBound)
        val lastLine = textLayout.getLineForOffset(underlineUpperBound)
        for (line in firstLine..lastLine) {
            val start = if (line == firstLine) textLayout.getPrimaryHorizontal(underlineLowerBound) else textLayout.getLineLeft(line)
            val end = if (line == lastLine) textLayout.getPrimaryHorizontal(underlineUpperBound) else textLayout.getLineRight(line)
            val y = textLayout.getLineBaseline(line) + underlinePaint.strokeWidth * 2 + totalPaddingTop
            canvas.drawLine(start + totalPaddingLeft, y, end + totalPaddingLeft, y, underlinePaint)
        }
    }
}
