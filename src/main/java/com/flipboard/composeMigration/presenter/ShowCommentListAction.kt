/*
 * Leaves the new-comment tab for the comment list, clearing the mentions input and the pending
 * reply target.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.runtime.MutableState
import com.flipboard.composeMigration.presenter.CommentaryPresenter.ContentTab

internal class ShowCommentListAction(
    private val presenter: CommentaryPresenter,
    private val screenState: MutableState<ContentTab>
) : Function0<Unit> {

    override fun invoke() {
        screenState.value = ContentTab.CommentList
        presenter.mentionsViewModel.clear()
        // Unlike ResetCommentListAction, this also clears the reply, so a later new comment does
        // not reply to the old row.
        presenter.clearReply()
    }
}
