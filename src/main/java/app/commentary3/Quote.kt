/*
 * Row quoting one Commentary for a reply item; position defaults to zero.
 */
package app.commentary3

import flipboard.model.Commentary
import flipboard.model.FeedItem

class Quote(
    val quote: Commentary,
    val replyItem: FeedItem,
    val position: Int = 0) : ListItem(CommentaryItemType.QUOTE)
