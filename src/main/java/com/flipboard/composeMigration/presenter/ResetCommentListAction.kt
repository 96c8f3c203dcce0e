/*
 * Used as the completion callback after a comment submit: clears the mentions view model's input
 * and returns the screen to the comment list tab.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.runtime.MutableState
import com.flipboard.composeMigration.presenter.CommentaryPresenter.ContentTab

internal class ResetCommentListAction(
    private val presenter: CommentaryPresenter,
    private val screenState: MutableState<ContentTab>
) : Function0<Unit> {

    override fun invoke() {
        presenter.mentionsViewModel.clear()
        screenState.value = ContentTab.CommentList
    }
}
