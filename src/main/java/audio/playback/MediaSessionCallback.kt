package audio.playback

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.google.android.exoplayer2.MediaItem as b2_2
import com.google.android.exoplayer2.Player as i3_2
import com.google.android.exoplayer2.ExoPlayer as x_2

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory as u_2

import com.google.android.exoplayer2.util.Util as v0_2

import res.StringIds

import com.google.android.exoplayer2.source.ProgressiveMediaSource as r0_2

import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector.MediaMetadataProvider as h_2
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector.PlaybackPreparer as i_2

/**
 * Session callback that starts playback from a URI and serves the metadata PlaybackController
 * sends in the extras.
 */
internal class MediaSessionCallback(context: Context, private val player: x_2) : i_2, h_2 {

    private val dataSourceFactory = u_2(context, v0_2.getUserAgent(context, context.getString(StringIds.app_name)))
    private var currentMetadata: MediaMetadataCompat? = null

    override fun onPrepareFromMediaId(mediaId: String, cancelRefresh: Boolean, extras: Bundle?) { }

    override fun onPrepareFromUri(uri: Uri, cancelRefresh: Boolean, extras: Bundle?) {
        // Null when the extras or the key are missing.
        currentMetadata = extras?.getParcelable("flipboard.media.EXTRA_MEDIA_METADATA")

        val item = b2_2.Builder().setUri(uri).build()
        player.setMediaSource(r0_2.Factory(dataSourceFactory).createMediaSource(item))
        player.prepare()
        player.playWhenReady = cancelRefresh
    }

    override fun onPrepareFromSearch(query: String, cancelRefresh: Boolean, extras: Bundle?) { }

    override fun onPrepare(cancelRefresh: Boolean) { }

    override fun onCommand(player: i3_2, command: String, bundle: Bundle?, receiver: ResultReceiver?) = false

    /**
     * Returns the shared empty metadata when none was stored or the player check holds.
     */
    override fun getMetadata(player: i3_2): MediaMetadataCompat = currentMetadata?.takeUnless {
        player.currentTimeline.isEmpty
    } ?: METADATA_EMPTY

    /**
     * Only prepare-from-URI and play-from-URI are advertised; the other entry points do nothing.
     */
    override fun getSupportedPrepareActions(): Long {
        return PlaybackStateCompat.ACTION_PREPARE_FROM_URI or
                PlaybackStateCompat.ACTION_PLAY_FROM_URI
    }

    companion object {
        private val METADATA_EMPTY = MediaMetadataCompat.Builder().build()
    }
}
