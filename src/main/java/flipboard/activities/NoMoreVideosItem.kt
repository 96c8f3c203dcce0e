/*
 * List entry whose only data is its NO_MORE_VIDEOS type.
 */
package flipboard.activities

class NoMoreVideosItem : TypedItem(VideoListItemType.NO_MORE_VIDEOS)
