/*
 * Models one row of a commentary list as a key, an optional mention link and a title. CommentRow
 * takes the link and the text from a Commentary and uses the key it is given. AttributionRow takes
 * the author display name, the first result of findFirstEligible on the section links, and the
 * caption text from a FlipAttribution.
 */
package com.flipboard.commentary

import app.feed.item.MentionTarget
import app.feed.item.findFirstEligible
import mentions.mentionTargetOf
import app.commentary.FlipAttribution
import com.flipboard.data.models.Commentary

sealed class CommentaryRow(
    val key: String?,
    val link: MentionTarget?,
    val title: String?,
) {
    class CommentRow(
        val commentary: Commentary?,
        key: String?,
    ) :
        CommentaryRow(
            key,
            commentary?.let {
                mentionTargetOf(it)
            },
            commentary?.text,
        )

    class AttributionRow(
        private val attribution: FlipAttribution,
    ) : CommentaryRow(
        attribution.authorDisplayName,
        attribution.sectionLinks?.findFirstEligible()
            ?.let {
                mentionTargetOf(it)
            },
        attribution.captionText,
    )
}
