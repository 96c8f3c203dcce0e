package flipboard.gui.section

/**
 * Represents a type of social action for interacting with content.
 */
enum class SocialActionType {
    /** Indicates a like action. */
    LIKE,

    /** Indicates a comment action. */
    COMMENT,

    /** Indicates a flip action. */
    FLIP,

    /** Indicates a share action. */
    SHARE,

    /** Indicates an external repost action. */
    EXTERNAL_REPOST,

    /** Indicates a Mastodon boost action. */
    MASTODON_BOOST,
}
