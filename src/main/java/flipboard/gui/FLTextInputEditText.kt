/*
 * Text input field that runs its contents through an ordered list of validators, reporting the
 * first failure on an optional TextInputLayout, and swaps between a long in-field hint and a short
 * floating label as focus changes.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class FLTextInputEditText(context: Context, attributeSet: AttributeSet?) : TextInputEditText(context, attributeSet) {

    /**
     * Checked in insertion order by validate; an empty list means every input passes.
     */
    private val validators = mutableListOf<InputValidator>()

    fun addValidator(validator: InputValidator): FLTextInputEditText {
        validators.add(validator)
        return this
    }

    /**
     * Stops at the first failing validator, so the layout shows only that message; passing all of
     * them clears any earlier error.
     */
    fun validate(layout: TextInputLayout? = null): Boolean {
        val input = text.toString()
        validators.forEach {
            if (!it.validate(input)) {
                layout?.error = it.errorMessage
                return false
            }
        }
        layout?.error = null
        return true
    }

    fun setHints(parentLayout: TextInputLayout, shortHint: String, longHint: String) {
        hint = longHint
        // Replaces any focus listener set before.
        onFocusChangeListener = OnFocusChangeListener { view, b ->
            onFocusChanged(parentLayout, shortHint, this@FLTextInputEditText, longHint, view, b)
        }
    }

    // Focused: the short hint sits on the layout. Unfocused: the long hint shows in the field.
    private fun onFocusChanged(parentLayout: TextInputLayout, shortHint: String, editText: FLTextInputEditText, longHint: String, view: View, b: Boolean) {
        if (b) {
            parentLayout.hint = shortHint
            editText.hint = " "
        } else {
            if (editText.text.isNullOrBlank()) {
                parentLayout.hint = " "
            } else {
                parentLayout.hint = shortHint
            }
            editText.hint = longHint
        }
    }

}
