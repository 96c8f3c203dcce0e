/*
 * Renders the header's context item as a status header in a lazy list item, sending mention clicks
 * to the presenter together with that context item's mentions.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.commentary.CommentaryHeader
import app.commentary.ContextStatusHeader

internal class HeaderSheetItem(
    private val header: CommentaryHeader,
    private val flag: Boolean,
    private val presenter: CommentaryPresenter
) {
    @Composable
    fun LazyItemScope.renderContent() {
        ContextStatusHeader(header.getContextItem(), flag, MentionClickHandler(presenter, header)::onMentionClick)
    }
}
