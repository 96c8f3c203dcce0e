/*
 * Submits the pending comment through the view model after clearing a shared boolean flag, handing
 * over a callback that clears focus and mentions.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.ui.focus.FocusManager
import app.feed.item.MentionTracker
import kotlin.jvm.internal.Ref

internal class ConfirmSubmit(
    private val ref: Ref.BooleanRef,
    private val presenter: CommentaryPresenter,
    private val focusManager: FocusManager
) : () -> Unit {
    override fun invoke() {
        ref.element = false
        presenter.commentaryViewModel.addCommentWithLogin(
            presenter.activity,
            presenter.mentionsViewModel.getMentionsStringState().value as MentionTracker,
            true,
            DismissAndCloseSheet(focusManager, presenter)
        )
    }
}
