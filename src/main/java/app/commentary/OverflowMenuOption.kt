/*
 * Pairs an overflow option type with an action on an optional commentary.
 */
package app.commentary

import com.flipboard.data.models.Commentary

data class OverflowMenuOption(
    val optionType: OverflowOptionType,
    val onAction: (Commentary?) -> Unit,
)
