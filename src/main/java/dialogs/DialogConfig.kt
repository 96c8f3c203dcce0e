package dialogs

import android.content.Context
import android.text.InputFilter
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import validation.TextValidator

/**
 * Settings for an alert dialog with one text field. showIn builds the field ([inputView]) and shows
 * the dialog; the listener then reads and validates the field through this config.
 */
class DialogConfig {
    private var title: String? = null
    private var positiveText: String? = null
    private var negativeText: String? = null
    private var autoDismiss = true
    private var listener: DialogListener? = null
    private var inputType = 0
    private var maxLength = 0
    private var counterEnabled = false
    private var inputText: String? = null

    val validators: MutableList<TextValidator> = mutableListOf()

    /** The text field of the dialog last shown, null before showIn. */
    var inputView: InputView? = null
        private set

    fun setTitle(title: String) {
        this.title = title
    }

    fun setAutoDismiss(autoDismiss: Boolean) {
        this.autoDismiss = autoDismiss
    }

    fun setPositiveTextRes(resId: Int) {
        positiveText = FlipboardManager.instance.appContext.getString(resId)
    }

    fun setNegativeTextRes(resId: Int) {
        negativeText = FlipboardManager.instance.appContext.getString(resId)
    }

    fun setListener(listener: DialogListener) {
        this.listener = listener
    }

    fun setInputType(inputType: Int) {
        this.inputType = inputType
    }

    fun setMaxLength(maxLength: Int) {
        this.maxLength = maxLength
    }

    fun setCounterEnabled(counterEnabled: Boolean) {
        this.counterEnabled = counterEnabled
    }

    fun setInputText(inputText: String) {
        this.inputText = inputText
    }

    fun showIn(activity: FlipboardActivity, tag: String) {
        val input = InputView(activity, validators).apply {
            editText?.let { field ->
                if (inputType != 0) field.inputType = inputType
                if (maxLength > 0) field.filters = arrayOf(InputFilter.LengthFilter(maxLength))
                field.setText(inputText)
                if (singleLine) field.isSingleLine = true
                if (minLines > 0) field.minLines = minLines
            }
            isCounterEnabled = counterEnabled
            if (maxLength > 0) counterMaxLength = maxLength
        }
        inputView = input
        val dialog = AlertDialogFragment()
        title?.let { dialog.setTitle(it) }
        positiveText?.let { dialog.setPositiveText(it) }
        negativeText?.let { dialog.setNegativeText(it) }
        dialog.setDismissOnClick(autoDismiss)
        dialog.setCustomView(input)
        listener?.let { dialog.setListener(it) }
        dialog.show(activity.supportFragmentManager, tag)
    }

    /** The dialog's text field; validate() runs every validator and shows the first failure. */
    class InputView(context: Context, private val validators: List<TextValidator>) : TextInputLayout(context) {
        init {
            addView(TextInputEditText(getContext()))
        }

        /** Whether the entered text passes every validator (shows the first failure). */
        val isValid: Boolean
            get() = validate()

        /** The entered text. */
        val text: CharSequence
            get() = editText?.text ?: ""

        fun validate(): Boolean {
            val text = editText?.text ?: ""
            val failed = validators.firstOrNull { !it.isValid(text, false) }
            error = failed?.errorMessage
            return failed == null
        }
    }

    private var singleLine = false
    private var minLines = 0

    /** The checks the entered text must pass; same list as [validators]. */
    val inputFilters: MutableList<TextValidator>
        get() = validators

    /** The text field of the dialog last shown, null before it was shown. */
    val customView: InputView?
        get() = inputView

    fun setSingleLine(singleLine: Boolean) {
        this.singleLine = singleLine
    }

    fun setMinLines(minLines: Int) {
        this.minLines = minLines
    }

    fun setInitialText(text: String?) {
        inputText = text
    }

    fun setTitle(resId: Int) {
        title = FlipboardManager.instance.appContext.getString(resId)
    }

    fun setDismissOnClick(dismissOnClick: Boolean) = setAutoDismiss(dismissOnClick)

    fun setPositiveText(resId: Int) = setPositiveTextRes(resId)

    fun setNegativeText(resId: Int) = setNegativeTextRes(resId)

    /** Shows the dialog only while [activity] is resumed. */
    fun showIfActive(activity: FlipboardActivity, tag: String) {
        if (activity.isFragmentsResumed) {
            showIn(activity, tag)
        }
    }
}
