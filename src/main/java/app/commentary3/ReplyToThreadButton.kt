/*
 * Row for the thread reply button, carrying its feed item, position and enabled flag.
 */
package app.commentary3

import flipboard.model.FeedItem

class ReplyToThreadButton(val feedItem: FeedItem, val position: Int, val enabled: Boolean) : ListItem(CommentaryItemType.REPLY_TO_THREAD_BUTTON)
