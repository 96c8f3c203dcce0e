package flipboard.gui.board

/**
 * Enum for representing ad feedback reasons.
 */
enum class AdFeedbackReason {
    /**
     * Constants are lowercase, so name and valueOf use these exact spellings.
     */
    broken,
    deceptive,
    inappropriate,
    fake,
    irrelevant
}
