/*
 * Header row for one feed item with a nullable Section.
 */
package app.commentary3

import flipboard.model.FeedItem
import flipboard.service.Section

class LocalCommentaryHeader(val section: Section?, val item: FeedItem) : ListItem(CommentaryItemType.LOCAL_COMMENTARY_HEADER)
