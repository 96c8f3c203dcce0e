/*
 * Logs the toxic warning exit with the current value of a shared flag, then hides the toxic
 * warning.
 */
package com.flipboard.composeMigration.presenter

import kotlin.jvm.internal.Ref

internal class SelectAndCollapse(
    private val presenter: CommentaryPresenter,
    private val ref: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        presenter.commentaryViewModel.logToxicWarningExit(ref.element)
        presenter.commentaryViewModel.isToxicWarningShown = false
    }
}
