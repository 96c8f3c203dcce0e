/*
 * Submits the new comment through the commentary view model, passing the activity and the current
 * mention-tracking value, with a ResetCommentListAction callback that clears the input and shows
 * the comment list.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.runtime.MutableState
import com.flipboard.composeMigration.presenter.CommentaryPresenter.ContentTab

internal class SubmitAction(
    private val presenter: CommentaryPresenter,
    private val screenState: MutableState<ContentTab>
) : Function0<Unit> {

    override fun invoke() {
        val activity = presenter.activity
        val mentionsViewModel = presenter.mentionsViewModel
        // Read at invoke time, so the value reflects the latest typed text and mentions.
        val mentionTracker = mentionsViewModel.getMentionsStringState().value
        presenter.commentaryViewModel.addCommentWithLogin(activity, mentionTracker, false, ResetCommentListAction(presenter, screenState))
    }
}
