/*
 * Adds a play/pause icon and an optional duration label to another item's view, and keeps the icon
 * in step with playback. bind stores the item and sets the icon's visibility and click action. An
 * attach listener registered in init subscribes to playback-state changes while the view is in a
 * window and unsubscribes on detach. Each state change compares the reported id with the bound
 * audio item's id to choose the pause or play icon.
 */
package app.feed

import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.feed.item.AudioItem
import app.feed.item.Item2
import app.feed.item.MediaItem
import app.startup.SectionActions
import util.setTextOrGone
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import res.DrawableIds
import res.ViewIds

/**
 * Toggle audio playback by tapping on play button overlay. This is not a real ItemViewHolder, but a 'holder' that
 * can be added to other item holders.
 * Plays episode associated with an [AudioItem]
 */
internal class AudioPlayPauseHolder(itemView: View, private val actionHandler: SectionActions) {
    private val playPauseIcon: ImageView = itemView.findViewById(ViewIds.playbackPlayPauseIcon)
    /**
     * Nullable because the host layout may lack this view; every use goes through a safe call.
     */
    private val durationText: TextView? = itemView.findViewById(ViewIds.playbackDuration)

    private var audioItem: Item2<FeedItem>? = null

    /**
     * Whether the playback listener is currently registered.
     */
    private var listening = false

    init {
        // Whether it subscribes depends on the item bound at attach time. Binding an AudioItem
        // while already attached does not subscribe until the next attach.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (audioItem is AudioItem) {
                    FlipboardManager.instance.httpClient.addPlaybackStateListener(::onPlaybackStateChanged)
                    listening = true
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                // The flag stops a detach from removing a listener that was never added.
                if (listening) {
                    FlipboardManager.instance.httpClient.removePlaybackStateListener(::onPlaybackStateChanged)
                    listening = false
                }
            }
        })
    }

    /**
     * Bind package item. Acceptable types are [AudioItem] or [MediaItem].
     */
    fun bind(item: Item2<FeedItem>?) {
        audioItem = item
        // Reset to play on every bind, because the view may still show pause from an earlier bind.
        playPauseIcon.setImageResource(DrawableIds.ic_play)
        playPauseIcon.visibility = if (item is AudioItem || item is MediaItem) View.VISIBLE else View.GONE
        if (item is AudioItem) {
            playPauseIcon.setOnClickListener { actionHandler.toggleAudio((item as AudioItem<FeedItem>)) }
        } else {
            playPauseIcon.setOnClickListener(null)
            // A MediaItem shows the icon, but tapping it does nothing.
            playPauseIcon.setClickable(false)
        }

        // add duration text
        val duration = (item as? MediaItem<FeedItem>)?.publishedAt?.let { DateUtils.formatElapsedTime(it.toLong()) }
        durationText?.setTextOrGone(duration)
    }

    fun hide() {
        playPauseIcon.visibility = View.GONE
        durationText?.visibility = View.GONE
    }

    private fun onPlaybackStateChanged(id: String?, playing: Boolean) {
        // A matching id with playing false still shows play, and any other item's id shows play.
        val currentlyPlaying = (audioItem as? AudioItem<FeedItem>)?.id == id && playing
        playPauseIcon.setImageResource(if (currentlyPlaying) DrawableIds.ic_pause else DrawableIds.ic_play)
    }
}
