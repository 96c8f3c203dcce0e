/*
 * Sends a clicked mention to the presenter together with the section links of the bound
 * commentary.
 */
package com.flipboard.composeMigration.presenter

import app.feed.item.MentionTarget
import com.flipboard.data.models.Commentary

internal class MentionHandler(
    private val presenter: CommentaryPresenter,
    private val commentary: Commentary
) {
    fun onMention(mention: MentionTarget) {
        presenter.onMentionClicked(mention, commentary.sectionLinks)
    }
}
