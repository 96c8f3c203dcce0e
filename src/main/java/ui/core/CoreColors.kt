package ui.core

import res.R

/**
 * Color resources of the core list and control components.
 */
object CoreColors {
    val checkboxChecked: Int = R.color.accent
    val checkboxCheckmark: Int = R.color.on_primary
    val itemBackground: Int = R.color.card_background
    val avatarBorder: Int = R.color.outline
    val primaryText: Int = R.color.primary_text
    val secondaryText: Int = R.color.secondary_text
}
