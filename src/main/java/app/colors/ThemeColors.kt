package app.colors

import res.R

/**
 * Color resources of the service-connect screens (instance selector, loading overlay).
 */
object ThemeColors {
    val accent: Int = R.color.accent
    val primaryText: Int = R.color.primary_text
    val background: Int = R.color.background
    val secondary: Int = R.color.secondary
    val surface: Int = R.color.surface
    val loadingIndicator: Int = R.color.accent
    val loadingBackground: Int = R.color.loading_background
    val pixelfed: Int = R.color.pixelfed
}
