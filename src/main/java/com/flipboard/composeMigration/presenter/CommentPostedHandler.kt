/*
 * Handles a row picked in the comment sheet by starting a reply to that row, then switching to the
 * new-comment tab.
 */
package com.flipboard.composeMigration.presenter

import com.flipboard.commentary.CommentaryRow
import com.flipboard.composeMigration.presenter.CommentaryPresenter.ContentTab

import androidx.compose.runtime.MutableState

internal class CommentPostedHandler(
    private val presenter: CommentaryPresenter,
    private val screenState: MutableState<ContentTab>
) : Function1<CommentaryRow?, Unit> {

    override fun invoke(row: CommentaryRow?) {
        // A null row skips the reply step, but the tab still switches.
        if (row != null) {
            presenter.onReplyClicked(row)
        }
        screenState.value = ContentTab.NewComment
    }
}
