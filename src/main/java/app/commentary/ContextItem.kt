package app.commentary

import com.flipboard.data.models.ValidSectionLink

/**
 * The item a comment thread is about, shown above the comments: an article (avatar, title,
 * subtitle) or a status (text with its mentions).
 */
data class ContextItem(
    val avatarUrl: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val text: String? = null,
    val mentions: List<ValidSectionLink>? = null,
    val hideSubtitle: Boolean = false,
) {
    /** The mentions a tap on the text can resolve to. */
    val mentionCandidates: List<ValidSectionLink> get() = mentions.orEmpty()
}
