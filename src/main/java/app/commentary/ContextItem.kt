package app.commentary

import app.feed.item.MentionTarget
import com.flipboard.data.models.ValidSectionLink

/**
 * The item the comments are about, as its context header shows it.
 */
data class ContextItem(
    val title: String?,
    val subtitle: String?,
    val text: String?,
    val avatarUrl: String?,
    val mentions: List<MentionTarget> = emptyList(),
    val hideSubtitle: Boolean = false,
    val mentionCandidates: List<ValidSectionLink>? = null,
)
