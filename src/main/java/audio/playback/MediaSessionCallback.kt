/*
 * Connects a media session to an ExoPlayer, and only preparing from a URI does anything: it builds
 * a progressive media source from that URI and prepares the player. Metadata passed in the prepare
 * extras is stored and returned by getMetadata while the player's timeline has content. Once the
 * timeline is empty, a blank metadata object is returned instead. The media ID, search and plain
 * prepare hooks do nothing, and custom commands are always declined.
 */
package audio.playback

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ExoPlayer

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

import com.google.android.exoplayer2.util.Util

import res.StringIds

import com.google.android.exoplayer2.source.ProgressiveMediaSource

import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector.MediaMetadataProvider
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector.PlaybackPreparer

internal class MediaSessionCallback(context: Context, private val player: ExoPlayer) : PlaybackPreparer, MediaMetadataProvider {

    private val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getString(StringIds.app_name)))
    private var currentMetadata: MediaMetadataCompat? = null

    override fun onPrepareFromMediaId(mediaId: String, cancelRefresh: Boolean, extras: Bundle?) { }

    override fun onPrepareFromUri(uri: Uri, cancelRefresh: Boolean, extras: Bundle?) {
        // This is the same key PlaybackController writes; if it is missing, the stored value
        // becomes null and getMetadata falls back to the empty object.
        currentMetadata = extras?.getParcelable("flipboard.media.EXTRA_MEDIA_METADATA")

        val item = MediaItem.Builder().setUri(uri).build()
        player.setMediaSource(ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(item))
        player.prepare()
        // cancelRefresh decides whether playback starts as soon as the player is ready.
        player.playWhenReady = cancelRefresh
    }

    override fun onPrepareFromSearch(query: String, cancelRefresh: Boolean, extras: Bundle?) { }

    override fun onPrepare(cancelRefresh: Boolean) { }

    override fun onCommand(player: Player, command: String, bundle: Bundle?, receiver: ResultReceiver?) = false

    override fun getMetadata(player: Player): MediaMetadataCompat = currentMetadata?.takeUnless {
        player.currentTimeline.isEmpty
    } ?: METADATA_EMPTY

    /**
     * Only URI prepare and URI play are advertised, matching the one prepare hook that does any
     * work.
     */
    override fun getSupportedPrepareActions(): Long {
        return PlaybackStateCompat.ACTION_PREPARE_FROM_URI or
                PlaybackStateCompat.ACTION_PLAY_FROM_URI
    }

    companion object {
        private val METADATA_EMPTY = MediaMetadataCompat.Builder().build()
    }
}
