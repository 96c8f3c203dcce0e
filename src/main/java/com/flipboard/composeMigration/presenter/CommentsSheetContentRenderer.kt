package com.flipboard.composeMigration.presenter

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import com.flipboard.commentary.CommentaryRow
import commentary.Commentary
import app.commentary2.ComposableSingletons
import d0.h0_2
import r1.c_2
import theme.AppColors

/**
 * Animated sheet content tinted with the FAB background color, paired with a selector that reports
 * the commentary's attribution row.
 */
internal class CommentsSheetContentRenderer(
    private val onSelect: (CommentaryRow?) -> Unit,
    private val commentary: Commentary
) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
    override fun invoke(p1: AnimatedVisibilityScope, p2: Composer, p3: Int) {
        // Resolved through the composer on each composition of this content.
        val sheetColor = c_2.a(AppColors.fabBackground, p2, 0)
        // The last two arguments are the $changed and $default masks of the composable call
        h0_2.a(
            SheetCommentSelector(onSelect, commentary),
            null,
            null,
            null,
            sheetColor,
            0L,
            null,
            ComposableSingletons.instance.lambda4,
            p2,
            12582912,
            110
        )
    }
}
