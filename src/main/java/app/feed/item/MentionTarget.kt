package app.feed.item

/**
 * A profile that can be mentioned in a comment: [targetId] is its section id, [handle] the
 * username, [name] the display name. In text it stands as "@handle".
 */
data class MentionTarget(
    val targetId: String,
    val handle: String,
    val name: String,
    val image: String? = null,
    val itemType: String? = null,
) {
    val id: String
        get() = targetId

    val username: String
        get() = handle

    val displayName: String
        get() = name

    val imageUrl: String?
        get() = image

    /** What the mention looks like in the text, e.g. "@john". */
    val displayText: String
        get() = "@$handle"
}
