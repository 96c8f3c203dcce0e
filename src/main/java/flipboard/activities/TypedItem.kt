/*
 * Base for video list rows, keyed by their row type.
 */
package flipboard.activities

sealed class TypedItem(
    val type: VideoListItemType
)
