/*
 * Base for items that pair an Int code with an optional label.
 */
package flipboard.activities

sealed class LabeledItem(
    val code: Int,
    val label: String?
)
