package app.icons

import res.R

/**
 * Drawable resources of the design system.
 */
object FLDrawables {
    /** Check mark drawn beside the selected entry of a picker. */
    val selectedIndicator: Int = R.drawable.ic_selected_indicator
}
