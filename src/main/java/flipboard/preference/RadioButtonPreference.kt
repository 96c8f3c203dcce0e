/*
 * A checkbox preference shown with a radio button layout.
 */
package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import res.LayoutIds

// emulates radio button behavior
class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {
    init {
        layoutResource = LayoutIds.radioButtonLayout
    }

    override fun onClick() {
        // Clicking a checked item does nothing, so only code can clear it.
        if (!isChecked) {
            super.onClick()
        }
    }
}
