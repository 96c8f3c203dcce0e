package flipboard.gui.component

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import res.StringIds

/**
 * The "behind a paywall" label of an item. Over an image ([setOverlay]) it is drawn light on a dark
 * backing; the small variant uses a smaller text size.
 */
class PaywallIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        setText(StringIds.report_paywall)
        reset()
    }

    fun setOverlay(overlay: Boolean) {
        if (overlay) {
            setTextColor(Color.WHITE)
            setBackgroundColor(0x99000000.toInt())
        } else {
            setTextColor(Color.DKGRAY)
            background = null
        }
    }

    fun setUseSmallVariant(small: Boolean) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, if (small) 10f else 12f)
    }

    /** Back to the plain, regular-size look. */
    fun reset() {
        setOverlay(false)
        setUseSmallVariant(false)
    }
}
