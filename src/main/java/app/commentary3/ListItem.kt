/*
 * Sealed base of the commentary list rows, each tagged with a CommentaryItemType.
 */
package app.commentary3

sealed class ListItem(val type: CommentaryItemType)
