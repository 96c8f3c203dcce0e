/*
 * Callback that has the commentary view model delete the selected comment.
 */
package com.flipboard.composeMigration.presenter

internal class OnDismiss(private val presenter: CommentaryPresenter) : () -> Unit {
    override fun invoke() = presenter.commentaryViewModel.deleteSelectedComment()
}
