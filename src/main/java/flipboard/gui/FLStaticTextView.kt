package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Text view for static, non-editable text in item cards and headers.
 */
open class FLStaticTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /** Shows [text] written in [language] (an ISO code such as "ja"), so it is laid out for that locale. */
    fun setTextWithLanguage(text: CharSequence?, language: String?) {
        if (!language.isNullOrEmpty()) {
            textLocale = java.util.Locale(language)
        }
        setText(text)
    }
    /** The corner of the text area kept free of text (an image drawn there). */
    enum class Corner { TOP_LEFT, TOP_RIGHT }

    /**
     * Keeps a [width] x [height] area at [corner] free: the lines beside it are shortened by [width]
     * (on their leading side, wherever [corner] lies).
     * Call after the text is set.
     */
    fun setExclusionArea(corner: Corner, width: Int, height: Int) {
        val lines = if (lineHeight > 0) Math.ceil(height.toDouble() / lineHeight).toInt() else 0
        val spannable = android.text.SpannableString(text ?: "")
        val margin = object : android.text.style.LeadingMarginSpan.LeadingMarginSpan2 {
            override fun getLeadingMarginLineCount() = lines
            override fun getLeadingMargin(first: Boolean) = if (first) width.coerceAtLeast(0) else 0
            override fun drawLeadingMargin(c: android.graphics.Canvas, p: android.graphics.Paint, x: Int, dir: Int, top: Int,
                                           baseline: Int, bottom: Int, text: CharSequence, start: Int, end: Int,
                                           first: Boolean, layout: android.text.Layout?) {
            }
        }
        spannable.setSpan(margin, 0, spannable.length, android.text.Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        setText(spannable)
    }
}
