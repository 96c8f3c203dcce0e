/*
 * Callback that resets the commentary view model's thread state when invoked.
 */
package com.flipboard.composeMigration.presenter

internal class ResetCommentary(private val presenter: CommentaryPresenter) : () -> Unit {
    override fun invoke() = presenter.commentaryViewModel.resetThreadState()
}
