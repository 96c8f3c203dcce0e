/*
 * Drives audio in MediaPlaybackService through a media browser connection and a media controller,
 * and tells listeners which media ID is loaded and whether it is playing. play logs a usage event
 * when the item changes. It then either sends the item to the controller or stores it as pending
 * and connects; onConnected creates the controller and plays that pending item. mediaController is
 * assigned only on connection, so the public methods check isConnected before touching it.
 */
package audio.playback

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat

import app.feed.item.AudioItem

import dk.StringFormatter

import flipboard.media.MediaPlaybackService
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import usage.UsageTracker

import res.StringIds

class PlaybackController(private val context: Context) {

    private val mediaBrowser = MediaBrowserCompat(context, ComponentName(context, MediaPlaybackService::class.java), ConnectionCallback(), null)
    private lateinit var mediaController: MediaControllerCompat
    private val listeners = ArrayList<(String?, Boolean) -> Unit>()
    /**
     * Holds the item requested while disconnected; onConnected plays it and then clears it.
     */
    private var pendingItem: AudioItem<FeedItem>? = null
    /**
     * Last item a playback usage event was sent for.
     */
    private var lastItemId: String? = null
    /**
     * Media ID from the session metadata at the last state change, or null when nothing is loaded.
     */
    private var currentMediaId: String? = null

    private inner class ConnectionCallback : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                registerCallback(ControllerCallback(this@PlaybackController))
            }

            pendingItem?.let {
                playOrPause(it)
            }
            // Clearing the pending item keeps a later reconnect from replaying it.
            pendingItem = null
        }
    }

    private class ControllerCallback(private val controller: PlaybackController) : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            controller.notifyStateChanged()
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            controller.notifyStateChanged()
        }
    }

    private fun notifyStateChanged() {
        val mediaId = mediaController.metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)

        // When loaded media is cleared and the session reports STATE_NONE, the browser
        // disconnects, so the next play reconnects and goes through pendingItem.
        if (currentMediaId != null && mediaId == null) {
            mediaController.playbackState?.let {
                if (it.state == PlaybackStateCompat.STATE_NONE) {
                    mediaBrowser.disconnect()
                }
            }
        }
        currentMediaId = mediaId

        // Buffering counts as playing, so listeners show the active state while the stream loads.
        val isPlaying = mediaController.playbackState?.let {
            it.state == PlaybackStateCompat.STATE_PLAYING || it.state == PlaybackStateCompat.STATE_BUFFERING
        } ?: false

        for (listener in listeners) {
            listener(currentMediaId, isPlaying)
        }
    }

    private fun playOrPause(item: AudioItem<FeedItem>) {
        // If the item tapped is the one already loaded, play() resumes it; any other item is
        // started by URI with fresh metadata.
        val isCurrent = item.id == currentMediaId
        if (isCurrent) {
            mediaController.transportControls.play()
        } else {
            val extras = Bundle().apply {
                putParcelable("flipboard.media.EXTRA_MEDIA_METADATA", buildMetadata(item, context))
            }
            // The metadata travels in extras under the key that MediaSessionCallback reads in
            // onPrepareFromUri.
            mediaController.transportControls.playFromUri(Uri.parse(item.audioURL), extras)
        }
    }

    fun isPlaying(audioItem: AudioItem<FeedItem>): Boolean {
        // Checking isConnected first keeps mediaController from being read before it is assigned.
        return mediaBrowser.isConnected && audioItem.id == currentMediaId &&
                mediaController.playbackState?.let {
                    it.state == PlaybackStateCompat.STATE_PLAYING || it.state == PlaybackStateCompat.STATE_BUFFERING
                } ?: false
    }

    fun stop() {
        if (mediaBrowser.isConnected) {
            mediaController.transportControls.stop()
        }
    }

    fun play(audioItem: AudioItem<FeedItem>, section: Section) {
        // Repeated play calls for the same item log one event; switching items logs again.
        if (audioItem.id != lastItemId) {
            // track audio playback
            UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.playback,
                section, audioItem.legacyItem)
                .submit()
            lastItemId = audioItem.id
        }

        if (mediaBrowser.isConnected) {
            playOrPause(audioItem)
        } else {
            // Only one pending item is kept, so a second call before connection replaces the
            // first.
            pendingItem = audioItem
            mediaBrowser.connect()
        }
    }

    fun addPlaybackStateListener(onPlaybackStateChanged: (String?, Boolean) -> Unit) {
        listeners.add(onPlaybackStateChanged)
        // A new listener gets the current state straight away.
        onPlaybackStateChanged(
            currentMediaId, mediaBrowser.isConnected && mediaController.playbackState?.let {
                it.state == PlaybackStateCompat.STATE_PLAYING || it.state == PlaybackStateCompat.STATE_BUFFERING
            } ?: false)
    }

    fun removePlaybackStateListener(onPlaybackStateChanged: (String?, Boolean) -> Unit) {
        // Removal relies on lambda equality, so callers must pass the same function instance they
        // added.
        listeners.remove(onPlaybackStateChanged)
    }

    companion object {
        private fun buildMetadata(item: AudioItem<FeedItem>, context: Context): MediaMetadataCompat {
            val builder = MediaMetadataCompat.Builder()
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.id)
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, item.audioURL)

            item.audioTitle?.let {
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, it)
            }

            // The subtitle uses audioArtist if present, otherwise the author name formatted with
            // by_author; when both are null, no subtitle is set.
            val subtitle = item.audioArtist ?: item.author.name?.let {
                StringFormatter.format(context.getString(StringIds.by_author), it)
            }
            subtitle?.let {
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, it)
            }

            item.description?.let {
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, it)
            }

            item.albumArtImage?.let { image ->
                val metrics = context.resources.displayMetrics
                // The art URL is requested scaled to 500 by 500 for the screen's dpi; a null
                // result leaves the art unset.
                image.getScaledUrl(500, 500, metrics.xdpi, metrics.ydpi)?.let {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, it)
                }

            }
            return builder.build()
        }
    }
}
