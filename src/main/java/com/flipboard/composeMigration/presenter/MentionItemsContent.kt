package com.flipboard.composeMigration.presenter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.mentions.MentionItem
import androidx.compose.ui.Modifier
import app.feed.item.MentionTarget

/** Renders one mention row. */
internal class MentionItemsContent(
    private val mentions: List<MentionTarget>,
    private val presenter: CommentaryPresenter,
) {
    /**
     * index must lie within mentions. Tapping a row inserts that mention and rewrites the comment
     * text through MentionClick.
     */
    @Composable
    fun renderMentionItem(items: LazyItemScope, index: Int) {
        MentionItem(
            Modifier,
            mention = mentions[index],
            onMentionSelected = MentionClick(presenter),
        )
    }
}
