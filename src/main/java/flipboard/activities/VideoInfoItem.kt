/*
 * Video list row holding the current video's media item.
 */
package flipboard.activities

import app.feed.item.MediaItem
import flipboard.model.FeedItem

class VideoInfoItem(
    val videoItem: MediaItem<FeedItem>
) : TypedItem(VideoListItemType.CURRENT_VIDEO_INFO)
