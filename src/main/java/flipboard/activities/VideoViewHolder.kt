/*
 * Row holder that inflates the video item layout, finds its views once, and fills them from a
 * VideoRowItem on each bind. A click on the row passes the most recently bound video to the
 * callback given at construction. The publisher avatar is shown only when the article link has an
 * image.
 */
package flipboard.activities

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.util.ImageLoader
import util.RxUtils
import items.ContentItem
import items.VideoItem
import res.R
import app.util.DurationUtil

class VideoViewHolder(parent: ViewGroup, onClickVideo: (ContentItem<FeedItem>) -> Unit)
    : SectionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.player_item_video, parent, false)) {

    private val mediaView = itemView.findViewById<FLMediaView>(R.id.player_item_video_media)
    private val titleView = itemView.findViewById<TextView>(R.id.player_item_video_title)
    private val durationView = itemView.findViewById<TextView>(R.id.player_item_playback_duration)
    private val publisherView = itemView.findViewById<TextView>(R.id.player_item_video_publisher_name)
    private val avatarView = itemView.findViewById<FLMediaView>(R.id.player_item_video_publisher_avatar)
    private val timestampView = itemView.findViewById<TextView>(R.id.player_item_video_timestamp)

    /**
     * Set by bind; a click before the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var videoItem: VideoItem<FeedItem>

    init {
        // Reads videoItem at click time, so a reused row reports the item it currently shows.
        itemView.setOnClickListener { onClickVideo(videoItem) }
    }

    override fun bind(item: TypedItem) {
        videoItem = (item as VideoRowItem).videoItem
        with(itemView.context) {
            ImageLoader.createRequestFactory(this)
                    .fromValidImage(videoItem.image)
                    .intoMediaView(mediaView)

            titleView.text = videoItem.title

            val link = videoItem.articleLink
            // With no link, the publisher text is set to null.
            publisherView.text = link?.title

            // Duration is formatted as elapsed seconds; for example 125 becomes 02:05.
            val duration = videoItem.duration?.let { DateUtils.formatElapsedTime(it.toLong()) }
            RxUtils.setTextOrHide(durationView, duration)

            val authorImage = link?.image
            if (authorImage != null) {
                avatarView.visibility = View.VISIBLE
                ImageLoader.createRequestFactory(this)
                        .resizeToOriginal()
                        .fromValidImage(authorImage)
                        .intoMediaView(avatarView)
            } else {
                // Set explicitly so a reused row does not keep showing a previous avatar.
                avatarView.visibility = View.GONE
            }

            val timestamp = videoItem.timestamp?.let { DurationUtil.format(it, this, false) }
            RxUtils.setTextOrHide(timestampView, timestamp)
        }
    }
}
