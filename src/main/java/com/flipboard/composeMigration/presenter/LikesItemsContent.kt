/*
 * Builds the likes sheet row for one list position. The header's text is passed as the eligible
 * content type, and link taps are routed to the presenter.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.commentary.CommentaryHeader
import app.commentary.LikesItem
import com.flipboard.data.models.Commentary

/** Renders one liker row in the likes sheet. */
internal class LikesItemsContent(
    private val comments: List<Commentary>,
    private val header: CommentaryHeader,
    private val presenter: CommentaryPresenter,
) {
    @Composable
    fun renderLikeItem(items: LazyItemScope, index: Int) {
        // comments[index] throws when index falls outside the list.
        LikesItem(
            commentary = comments[index],
            eligibleItemsContentType = header.text(),
            onLinkSelected = LikeSectionLinkClick(presenter),
        )
    }
}
