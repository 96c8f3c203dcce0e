package app.startup

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class TypefaceSpan2(private val typeface: Typeface) : MetricAffectingSpan() {

    /**
     * Styles the old typeface had but the new one lacks are faked on the paint. For example,
     * BOLD_ITALIC applied onto a plain face gives fake bold plus a -0.25 skew.
     */
    private fun applyTypeface(paint: TextPaint, typeface: Typeface) {
        // Determine what to keep, based on paint's existing style.
        val oldStyle = paint.typeface?.style?: 0
        val fakeStyle = oldStyle and (typeface.style.inv())

        // Now, if it is a bold pseudo-style, then simulate it.
        if (fakeStyle and Typeface.BOLD != 0) paint.isFakeBoldText = true

        // And if it is an italic pseudo-style, then simulate it.
        if (fakeStyle and Typeface.ITALIC != 0) paint.textSkewX = -0.25f

        paint.typeface = typeface
    }

    override fun updateDrawState(tp: TextPaint) {
        applyTypeface(tp, typeface)
    }

    /**
     * Measurement uses the same styling as drawing, so measured width matches drawn width.
     */
    override fun updateMeasureState(p: TextPaint) {
        applyTypeface(p, typeface)
    }
}
