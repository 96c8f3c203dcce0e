/*
 * Callback that clears keyboard focus and then empties the mentions view model.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.ui.focus.FocusManager

internal class DismissAndCloseSheet(
    private val focusManager: FocusManager,
    private val presenter: CommentaryPresenter
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        presenter.mentionsViewModel.clear()
    }
}
