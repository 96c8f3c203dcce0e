package com.flipboard.composeMigration.presenter

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** Records whether the text is non-empty and forwards the new text value. */
internal class TextChangeHandler(
    private val onChange: (TextFieldValue) -> Unit,
    private val toggled: MutableState<Boolean>,
) : (TextFieldValue) -> Unit {
    /**
     * toggled is set before forwarding, so onChange already sees the new flag; empty text sets it
     * false.
     */
    fun onTextChanged(it: TextFieldValue) {
        toggled.value = it.text.length > 0
        onChange.invoke(it)
    }

    override fun invoke(it: TextFieldValue) {
        onTextChanged(it)
    }
}
