package app.startup

import android.annotation.SuppressLint
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * Helpers for the spans of feed text.
 */
object SpannableTextUtils {

    /** A span whose text colour can be changed after it is set, e.g. a link span. */
    interface TextColorSettable {
        fun setTextColor(color: Int)
    }

    /**
     * Makes taps on the clickable spans of [textView] click them; taps elsewhere go on to the
     * view as usual.
     */
    @JvmStatic
    @SuppressLint("ClickableViewAccessibility")
    fun setLinkTouchListener(textView: TextView) {
        textView.setOnTouchListener { _, event ->
            val text = textView.text as? Spanned ?: return@setOnTouchListener false
            val layout = textView.layout ?: return@setOnTouchListener false
            val x = event.x.toInt() - textView.totalPaddingLeft + textView.scrollX
            val y = event.y.toInt() - textView.totalPaddingTop + textView.scrollY
            val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
            val span = text.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull() ?: return@setOnTouchListener false
            if (event.action == MotionEvent.ACTION_UP) {
                span.onClick(textView)
            }
            event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP
        }
    }
}
