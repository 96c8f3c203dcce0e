package com.flipboard.composeMigration.presenter

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class TextChangeHandler private constructor(
    private val presenter: CommentaryPresenter?,
    private val onChange: ((TextFieldValue) -> Unit)?,
    private val toggled: MutableState<Boolean>?,
) : Function1<TextFieldValue, Unit> {

    constructor(presenter: CommentaryPresenter) : this(presenter, null, null)

    /** Records whether the text is non-empty and forwards the new text value. */
    constructor(onChange: (TextFieldValue) -> Unit, toggled: MutableState<Boolean>) : this(null, onChange, toggled)

    /**
     * toggled is set before forwarding, so onChange already sees the new flag; empty text sets it
     * false.
     */
    fun onTextChanged(it: TextFieldValue) {
        toggled!!.value = it.text.length > 0
        onChange!!.invoke(it)
    }

    override fun invoke(textFieldValue: TextFieldValue) {
        if (presenter == null) {
            onTextChanged(textFieldValue)
            return
        }
        // The commentary model receives the value's text first; the mentions model then gets the
        // whole TextFieldValue.
        presenter.commentaryViewModel.onCommentTextChanged(textFieldValue.text)
        presenter.mentionsViewModel.onMentionInputTextUpdated(textFieldValue)
    }
}
