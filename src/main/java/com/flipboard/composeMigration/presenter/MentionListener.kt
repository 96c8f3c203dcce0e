/*
 * Sends a clicked mention to the presenter together with the section links of the bound flip
 * attribution.
 */
package com.flipboard.composeMigration.presenter

import app.commentary.FlipAttribution
import app.feed.item.MentionTarget

internal class MentionListener(
    private val presenter: CommentaryPresenter,
    private val attribution: FlipAttribution
) {
    fun onMention(mention: MentionTarget) {
        presenter.onMentionClicked(mention, attribution.sectionLinks)
    }
}
