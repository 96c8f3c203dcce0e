package flipboard.activities

import flipboard.model.FeedItem
import items.VideoItem

/**
 * Wraps a video so it can sit in the typed list as a VIDEO_ITEM row.
 */
class VideoRowItem(val videoItem: VideoItem<FeedItem>)
    : TypedItem(VideoListItemType.VIDEO_ITEM)
