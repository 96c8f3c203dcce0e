package app.theme

import res.R

/**
 * Color resources of the design system, under the names their callers use. Read them with
 * colorResource so the night variants apply.
 */
object FLColors {
    // Material slots
    val primary: Int = R.color.primary
    val onPrimary: Int = R.color.on_primary
    val surface: Int = R.color.surface
    val onSurface: Int = R.color.on_surface
    val background: Int = R.color.background
    val listBackground: Int = R.color.background
    val accent: Int = R.color.accent
    val outline: Int = R.color.outline

    // Text
    val primaryText: Int = R.color.primary_text
    val textPrimary: Int = R.color.primary_text
    val primary_text: Int = R.color.primary_text
    val input_text: Int = R.color.primary_text
    val secondaryText: Int = R.color.secondary_text
    val secondary_text: Int = R.color.secondary_text
    val descriptionText: Int = R.color.description_text
    val actionText: Int = R.color.action_text

    // Icons and cards
    val iconTint: Int = R.color.icon_tint
    val cardBackground: Int = R.color.card_background

    // Headers
    val headerBackground: Int = R.color.header_background
    val headerText: Int = R.color.header_text
    val headerTextInverse: Int = R.color.header_text_inverse
    val ownerBadge: Int = R.color.owner_badge

    // Thumbnails and switches
    val thumbnailBorder: Int = R.color.thumbnail_border
    val thumbnailPlaceholder: Int = R.color.thumbnail_placeholder
    val switchThumbOff: Int = R.color.switch_thumb_off

    // Tags
    val tagBackground: Int = R.color.tag_background
    val tagText: Int = R.color.tag_text
}
