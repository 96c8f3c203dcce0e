/*
 * Callback that wraps a flip attribution in an AttributionRow and passes it to an optional
 * selection handler.
 */
package com.flipboard.composeMigration.presenter

import app.commentary.FlipAttribution
import com.flipboard.commentary.CommentaryRow

internal class CommentarySelect(
    private val onSelect: ((CommentaryRow) -> Unit)?,
    private val attribution: FlipAttribution
) : () -> Unit {
    override fun invoke() {
        // Does nothing when onSelect is null.
        onSelect?.invoke(CommentaryRow.AttributionRow(attribution))
    }
}
