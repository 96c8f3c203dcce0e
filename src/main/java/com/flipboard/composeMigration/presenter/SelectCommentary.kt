/*
 * Wraps a commentary and its parent id in a CommentRow and passes it to the selection handler when
 * invoked.
 */
package com.flipboard.composeMigration.presenter

import com.flipboard.commentary.CommentaryRow
import com.flipboard.data.models.Commentary

internal class SelectCommentary(
    private val onSelect: (CommentaryRow) -> Unit,
    private val commentary: Commentary
) : () -> Unit {
    override fun invoke() {
        onSelect(CommentaryRow.CommentRow(commentary, commentary.parentId))
    }
}
