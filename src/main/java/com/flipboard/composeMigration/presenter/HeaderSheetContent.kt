/*
 * Composes the sheet header through FlipAttributionWithCaption. It takes the caption text and
 * status flag from the header, overflow options from the presenter's commentary view model, and
 * small callback objects that route selection, both section links and mentions. Every input is
 * fixed by the constructor.
 */
package com.flipboard.composeMigration.presenter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import app.commentary.CommentaryHeader
import app.commentary.FlipAttribution
import app.commentary.FlipAttributionWithCaption
import com.flipboard.commentary.CommentaryRow

/** Renders the header item of the commentary sheet. */
internal class HeaderSheetContent(
    private val attribution: FlipAttribution,
    private val commentary: CommentaryHeader,
    private val isContextItem: Boolean,
    private val presenter: CommentaryPresenter,
    private val onSectionLink: (CommentaryRow) -> Unit,
) {
    @Composable
    fun renderHeader(item: LazyItemScope) {
        // Overflow options are rebuilt on each composition from the current Android context, with
        // true and null passed unchanged to buildOverflowOptions.
        FlipAttributionWithCaption(
            attribution,
            commentary.text(),
            isContextItem,
            commentary.isStatus(),
            presenter.commentaryViewModel.buildOverflowOptions(LocalContext.current, true, null),
            CommentarySelect(
                onSelect = onSectionLink,
                attribution = attribution,
            ),
            FirstSectionLinkOpener(
                attribution = attribution,
                presenter = presenter,
            ),
            SecondSectionLinkOpener(
                attribution = attribution,
                presenter = presenter,
            ),
            MentionListener(
                presenter = presenter,
                attribution = attribution,
            )::onMention,
        )
    }
}
