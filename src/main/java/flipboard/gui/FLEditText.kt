package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import dk.StringUtils

/**
 * The app's text field: app text paint, and a helper text (with its colour) that subclasses set
 * from [validateInput].
 */
open class FLEditText @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null
) : AppCompatEditText(requireNotNull(context), attrs) {

    var helperText: CharSequence? = null
        private set
    var helperTextColor = 0
        private set

    init {
        if (!isInEditMode) {
            StringUtils.configurePaint(getContext(), paint)
        }
    }

    /** Checks the input and sets the helper text to match; true when the input is acceptable. */
    open fun validateInput(): Boolean {
        // The first failing check's message becomes the helper text.
        val failed = validators.firstOrNull { !it.isValid(text ?: "", false) }
        if (validators.isNotEmpty()) setHelperText(failed?.errorMessage)
        return failed == null
    }

    fun setHelperText(text: CharSequence?) {
        helperText = text
    }

    fun setHelperTextColor(color: Int) {
        helperTextColor = color
    }

    private val validators = mutableListOf<validation.TextValidator>()

    /** Adds a check on the entered text; [validateInput] runs them. */
    fun addValidator(validator: validation.TextValidator) {
        validators += validator
    }
}
