package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable

/**
 * A tinted icon with a checked state. Clicks do not toggle it: the owner sets isChecked, and the
 * checked state shows as the view's selected state.
 */
class FLChameleonToggleButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FLChameleonImageView(context, attrs), Checkable {
    private var checked = false

    override fun isChecked(): Boolean = checked

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        isSelected = checked
    }

    override fun toggle() {
        setChecked(!checked)
    }
}
