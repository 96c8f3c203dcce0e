package audio.playback

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

import l8.b2_2
import l8.i3_2
import l8.x_2

import ma.u_2

import na.v0_2

import res.StringIds

import p9.r0_2

import r8.a_2.h_2
import r8.a_2.i_2

/**
 * Session callback that starts playback from a URI and serves the metadata PlaybackController
 * sends in the extras.
 */
internal class MediaSessionCallback(context: Context, private val player: x_2) : i_2, h_2 {

    private val dataSourceFactory = u_2(context, v0_2.o0(context, context.getString(StringIds.app_name)))
    private var currentMetadata: MediaMetadataCompat? = null

    override fun h(mediaId: String, cancelRefresh: Boolean, extras: Bundle?) { }

    override fun e(uri: Uri, cancelRefresh: Boolean, extras: Bundle?) {
        // Null when the extras or the key are missing.
        currentMetadata = extras?.getParcelable("flipboard.media.EXTRA_MEDIA_METADATA")

        val item = b2_2.c_2().i(uri).a()
        player.s(r0_2.b_2(dataSourceFactory).d(item))
        player.f()
        player.g()
    }

    override fun a(query: String, cancelRefresh: Boolean, extras: Bundle?) { }

    override fun c(cancelRefresh: Boolean) { }

    override fun f(player: i3_2, command: String, bundle: Bundle?, receiver: ResultReceiver?) = false

    /**
     * Returns the shared empty metadata when none was stored or the player check holds.
     */
    override fun g(player: i3_2): MediaMetadataCompat = currentMetadata?.takeUnless {
        player.F().u()
    } ?: METADATA_EMPTY

    /**
     * Only prepare-from-URI and play-from-URI are advertised; the other entry points do nothing.
     */
    override fun d(): Long {
        return PlaybackStateCompat.ACTION_PREPARE_FROM_URI or
                PlaybackStateCompat.ACTION_PLAY_FROM_URI
    }

    companion object {
        private val METADATA_EMPTY = MediaMetadataCompat.Builder().build()
    }
}
