/*
 * Renders the header's context item through ContextItemHeader; because it is a LazyItemScope
 * extension, it can only be called inside a lazy list item.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.commentary.CommentaryHeader
import app.commentary.ContextItemHeader

internal class StickyHeader(
    private val header: CommentaryHeader
) {
    @Composable
    fun LazyItemScope.renderHeader() {
        ContextItemHeader(header.getContextItem())
    }
}
