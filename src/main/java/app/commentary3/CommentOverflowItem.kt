/*
 * A COMMENT_OVERFLOW row holding a commentary result item and its nesting depth.
 */
package app.commentary3

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

class CommentOverflowItem(val resultItem: CommentaryResult.Item<FeedItem>, val depth: Int): ListItem(CommentaryItemType.COMMENT_OVERFLOW)
