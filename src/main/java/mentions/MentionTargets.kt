package mentions

import app.feed.item.MentionTarget
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink

/** The author of a comment, as a mention target. */
fun mentionTargetOf(commentary: Commentary): MentionTarget =
    MentionTarget(
        targetId = commentary.authorId.orEmpty(),
        handle = commentary.authorUsername.orEmpty(),
        name = commentary.authorDisplayName.orEmpty(),
    )

/** The section a link points at, as a mention target. */
fun mentionTargetOf(link: ValidSectionLink): MentionTarget =
    MentionTarget(
        targetId = link.id.orEmpty(),
        handle = link.username.orEmpty(),
        name = link.title.orEmpty(),
        image = link.imageUrl,
        itemType = link.itemType,
    )
