/*
 * On each invoke, reports to onSelect an attribution row wrapping the commentary's attribution, or
 * null when it has none.
 */
package com.flipboard.composeMigration.presenter

import com.flipboard.commentary.CommentaryRow
import comments.CommentaryTarget

internal class SheetCommentSelector(private val onSelect: (CommentaryRow?) -> Unit, private val commentary: CommentaryTarget) : Function0<Unit> {
    override fun invoke() {
        onSelect(commentary.attribution?.let { CommentaryRow.AttributionRow(it) })
    }
}
