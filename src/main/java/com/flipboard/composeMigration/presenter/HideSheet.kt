/*
 * Callback that clears the commentary view model's isReporting flag when invoked.
 */
package com.flipboard.composeMigration.presenter

internal class HideSheet(private val presenter: CommentaryPresenter) : () -> Unit {
    override fun invoke() {
        presenter.commentaryViewModel.isReporting = false
    }
}
