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
}
