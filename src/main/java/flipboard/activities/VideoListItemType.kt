package flipboard.activities

/**
 * One value per row kind in the video list. Each kind has its own item class and view holder.
 */
enum class VideoListItemType {
    CURRENT_VIDEO_INFO,
    HEADER,
    VIDEO_ITEM,
    NO_MORE_VIDEOS
}
