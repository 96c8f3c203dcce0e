/*
 * Callback that has the commentary view model report the currently selected comment.
 */
package com.flipboard.composeMigration.presenter

internal class CloseSheet(private val presenter: CommentaryPresenter) : () -> Unit {
    override fun invoke() = presenter.commentaryViewModel.reportSelectedComment()
}
