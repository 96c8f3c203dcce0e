/*
 * Draws a floating action button inside an animated-visibility scope, tinted with the fab
 * background colour, whose click runs a SheetCommentSelector. That selector hands onSelect the
 * commentary's attribution row, or null when there is no attribution, so the caller decides what a
 * press leads to.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.FloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.flipboard.commentary.CommentaryRow
import comments.CommentaryTarget
import app.commentary2.ComposableSingletons
import theme.AppColors

internal class CommentsSheetContentRenderer(
    private val onSelect: (CommentaryRow?) -> Unit,
    private val commentary: CommentaryTarget
) {
    @Composable
    operator fun invoke(p1: AnimatedVisibilityScope) {
        val sheetColor = colorResource(AppColors.fabBackground)
        FloatingActionButton(
            SheetCommentSelector(onSelect, commentary),
            backgroundColor = sheetColor,
            content = ComposableSingletons.lambda4
        )
    }
}
