package theme

import res.R

/**
 * Color resources of app screens (avatars, service connect, mentions, comment sheets).
 */
object AppColors {
    val avatarBackground: Int = R.color.avatar_background
    val serviceIcon: Int = R.color.primary_text
    val screenBackground: Int = R.color.background
    val primaryText: Int = R.color.primary_text
    val highlightText: Int = R.color.accent
    val mentionItemText: Int = R.color.primary_text
    val fabBackground: Int = R.color.surface
}
