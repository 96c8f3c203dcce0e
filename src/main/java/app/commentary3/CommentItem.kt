/*
 * Holds one comment row: the comment shown, its reply target and nesting depth.
 */
package app.commentary3

import flipboard.model.Commentary
import flipboard.model.FeedItem

class CommentItem(val displayComment: Commentary, val replyItem: FeedItem, val depth: Int, val replyComment: Commentary): ListItem(CommentaryItemType.COMMENT)
