/*
 * Immutable snapshot of one social action's counter and button state; minCount defaults to
 * maxCount, visible defaults to true, and isSelected and isEnabled default to false.
 */
package flipboard.gui.section

class CountViewState(
    val type: SocialActionType,
    val count: Int,
    val maxCount: Int,
    val isSelected: Boolean = false,
    val minCount: Int = maxCount,
    val visible: Boolean = true,
    val countDisplay: CountDisplay = CountDisplay.INVISIBLE_IF_ZERO,
    val isEnabled: Boolean = false
) {
    enum class CountDisplay {
        ALWAYS_GONE,
        INVISIBLE_IF_ZERO
    }
}
