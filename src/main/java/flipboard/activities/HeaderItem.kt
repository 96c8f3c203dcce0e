/*
 * Header row carrying a title in the video list.
 */
package flipboard.activities

class HeaderItem(val title: String) : TypedItem(VideoListItemType.HEADER)
