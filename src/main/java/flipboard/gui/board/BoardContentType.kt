package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

/**
 * Attributes of a type of board content (such as Magazines or Storyboards).
 */
enum class BoardContentType(val index: Int, val metricType: String, val usageType: UsageEvent.EventAction) {
    /**
     * Indices follow declaration order, starting at 0.
     */
    MAGAZINES(0, "magazineCount", UsageEvent.EventAction.tap_magazines),
    STORYBOARDS(1, "packageCount", UsageEvent.EventAction.tap_storyboards)
}
