/*
 * List row wrapping one commentary result item, tagged GLOBAL_COMMENTARY_HEADER.
 */
package app.commentary3

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

class GlobalCommentaryHeader(val commentaryResultItem: CommentaryResult.Item<FeedItem>) : ListItem(CommentaryItemType.GLOBAL_COMMENTARY_HEADER)
