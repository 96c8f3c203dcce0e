/*
 * Holds a tag's text, optional icon and color resource ids, with theme colors as defaults.
 */
package ui.tag

import app.theme.FLColors

data class TagViewState(
    val textResId: Int,

    val iconResId: Int? = null,

    val backgroundColorResId: Int = FLColors.tagBackground,

    val textColorResId: Int = FLColors.tagText,
)
