package com.flipboard.composeMigration.presenter

import androidx.compose.ui.text.input.TextFieldValue

internal class TextChangeHandler(private val presenter: CommentaryPresenter) : Function1<TextFieldValue, Unit> {

    override fun invoke(textFieldValue: TextFieldValue) {
        // The commentary model receives h() of the value first; the mentions model then gets the
        // whole TextFieldValue.
        presenter.commentaryViewModelOf.updateCommentText(textFieldValue.h())
        presenter.mentionsViewModelOf.onTextChanged(textFieldValue)
    }
}
