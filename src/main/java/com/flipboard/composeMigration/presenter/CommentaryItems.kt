/*
 * Renders one commentary row of a lazy list by index, passing the shared text and flag to
 * CommentaryItem along with overflow options and callbacks bound to that commentary.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import app.commentary.CommentaryItem
import com.flipboard.commentary.CommentaryRow
import com.flipboard.data.models.Commentary

internal class CommentaryItems(
    private val list: List<Commentary>,
    private val text: String,
    private val flag: Boolean,
    private val presenter: CommentaryPresenter,
    private val onSelect: (CommentaryRow) -> Unit
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        // Indexes straight into list, so index must lie in 0 until list.size or this throws.
        val commentary: Commentary = list[index]
        // Each call builds fresh callbacks for this commentary: selection sends a CommentRow, link
        // taps open its first eligible section link, and mentions go to the presenter with its
        // section links.
        CommentaryItem(
            commentary,
            text,
            flag,
            presenter.commentaryViewModel.buildOverflowOptions(LocalContext.current, false, commentary),
            SelectCommentary(onSelect, commentary),
            ValidSectionLinkOpener(commentary, presenter),
            MentionHandler(presenter, commentary)::onMention
        )
    }
}
