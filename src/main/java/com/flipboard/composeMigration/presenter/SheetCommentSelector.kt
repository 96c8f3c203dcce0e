package com.flipboard.composeMigration.presenter

import com.flipboard.commentary.CommentaryRow
import comments.CommentaryTarget as Commentary

internal class SheetCommentSelector(private val onSelect: (CommentaryRow?) -> Unit, private val commentary: Commentary) : Function0<Unit> {
    override fun invoke() {
        // With no attribution, onSelect receives null instead of an AttributionRow.
        onSelect(commentary.attribution?.let { CommentaryRow.AttributionRow(it) })
    }
}
