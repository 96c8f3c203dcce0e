package com.flipboard.composeMigration.presenter

import app.feed.item.MentionTarget

/**
 * Inserts the clicked suggestion as a mention and passes the resulting mention text to the commentary view model.
 */
internal class MentionClick(
    private val presenter: CommentaryPresenter,
) : (MentionTarget) -> Unit {
    /**
     * Insertion must come first so the text read afterwards reflects it. The comment text is
     * replaced entirely by the mentions string.
     */
    fun onMentionClick(it: MentionTarget) {
        presenter.mentionsViewModel.selectMention(it)
        presenter.commentaryViewModel.onCommentTextChanged(presenter.mentionsViewModel.getMentionsStringState().value.text)
    }

    override fun invoke(it: MentionTarget) {
        onMentionClick(it)
    }
}
