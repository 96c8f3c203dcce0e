/*
 * Sends a clicked mention to the presenter together with the mentions of the header's context
 * item, which is read from the header again on every click.
 */
package com.flipboard.composeMigration.presenter

import app.commentary.CommentaryHeader
import app.feed.item.MentionTarget

internal class MentionClickHandler(
    private val presenter: CommentaryPresenter,
    private val header: CommentaryHeader
) {
    fun onMentionClick(mention: MentionTarget) {
        presenter.onMentionClicked(mention, header.getContextItem().mentions)
    }
}
