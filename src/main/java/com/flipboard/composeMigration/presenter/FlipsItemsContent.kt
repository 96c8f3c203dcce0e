/*
 * Builds the flips sheet row for one list position, pairing a stored comment with a link handler
 * that reports to the presenter.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.commentary.FlipsItem
import com.flipboard.data.models.Commentary

/** Renders one comment in the flips sheet. */
internal class FlipsItemsContent(
    private val comments: List<Commentary>,
    private val presenter: CommentaryPresenter,
) {
    @Composable
    fun renderFlipItem(items: LazyItemScope, index: Int) {
        // comments[index] throws if index lies outside the list.
        FlipsItem(
            commentary = comments[index],
            onLinkSelected = SectionLinkClick(presenter),
        )
    }
}
