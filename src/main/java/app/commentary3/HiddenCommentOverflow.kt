/*
 * List row tagged HIDDEN_COMMENT_OVERFLOW that carries a commentary result item plus the
 * Commentary entries in hiddenCommentsList.
 */
package app.commentary3

import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

class HiddenCommentOverflow(
    val resultItem: CommentaryResult.Item<FeedItem>,
    val hiddenCommentsList: List<Commentary>
) : ListItem(CommentaryItemType.HIDDEN_COMMENT_OVERFLOW)
