package com.flipboard.composeMigration.presenter

/** Submits and then refreshes through the presenter's commentary view model. */
internal class RefreshAfterSubmit(
    private val presenter: CommentaryPresenter,
) : () -> Unit {
    /**
     * Refresh runs only after submit returns; each call fetches the view model again.
     */
    fun run() {
        presenter.commentaryViewModel.reportSelectedComment()
        presenter.commentaryViewModel.reloadCommentary()
    }

    override fun invoke() {
        run()
    }
}
