/*
 * Callback that clears the commentary view model's isBlocking flag when invoked.
 */
package com.flipboard.composeMigration.presenter

internal class HideMenu(private val presenter: CommentaryPresenter) : () -> Unit {
    override fun invoke() {
        presenter.commentaryViewModel.isBlocking = false
    }
}
