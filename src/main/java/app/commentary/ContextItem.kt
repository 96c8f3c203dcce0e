package app.commentary

import com.flipboard.data.models.ValidSectionLink

/**
 * The item the comments are about, as its context header shows it; [mentions] are the section
 * links its text mentions.
 */
data class ContextItem(
    val title: String?,
    val subtitle: String?,
    val text: String?,
    val avatarUrl: String?,
    val mentions: List<ValidSectionLink>? = null,
    val hideSubtitle: Boolean = false,
)
