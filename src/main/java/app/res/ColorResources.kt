package app.res

import res.R

/**
 * Color resources of the magazine picker.
 */
object ColorResources {
    val listMessageColor: Int = R.color.secondary_text
    val iconTint: Int = R.color.icon_tint
}
