/*
 * Callback that clears the commentary view model's isDeleting flag when invoked.
 */
package com.flipboard.composeMigration.presenter

internal class CollapseSheet(private val presenter: CommentaryPresenter) : () -> Unit {
    override fun invoke() {
        presenter.commentaryViewModel.isDeleting = false
    }
}
