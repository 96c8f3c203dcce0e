package com.flipboard.composeMigration.presenter

import comments.CommentaryHeader
import app.feed.item.MentionTarget

internal class MentionClickHandler(
    private val presenter: CommentaryPresenter,
    private val header: CommentaryHeader
) {
    fun onMentionClick(mention: MentionTarget) {
        // Candidates come from the header's context item, read again at click time.
        presenter.selectMention(mention, header.getContextItem().getMentionCandidates())
    }
}
