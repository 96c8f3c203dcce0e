/*
 * Shows the toxic comment warning as HTML text, filling the string resource with the community
 * guidelines URL that the view model produces on each render.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.ui.textview.HtmlText
import resources.TagResources

internal class ToxicCommentDialogContent(private val presenter: CommentaryPresenter) {
    @Composable
    fun renderDialog() {
        HtmlText(
            stringResource(
                TagResources.toxicCommentWarning,
                presenter.commentaryViewModel.communityGuidelinesUrl.invoke()
            )
        )
    }
}
