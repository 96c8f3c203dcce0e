/*
 * Runs one ExoPlayer behind one MediaSessionCompat and hands the session token to browser clients.
 * MediaSessionConnector relays session commands to the player. MediaSessionCallback both prepares
 * playback and supplies the metadata. The browse tree is a single root with no children.
 */
package flipboard.media

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.MediaBrowserServiceCompat
import audio.playback.MediaSessionCallback
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

/**
 * The media browser service PlaybackController connects to: one media session whose player
 * plays what MediaSessionCallback is asked to play from a URI. It offers nothing to browse.
 */
class MediaPlaybackService : MediaBrowserServiceCompat() {
    private lateinit var player: ExoPlayer
    private lateinit var session: MediaSessionCompat
    private lateinit var connector: MediaSessionConnector

    override fun onCreate() {
        super.onCreate()
        player = ExoPlayer.Builder(this).build()
        session = MediaSessionCompat(this, "MediaPlaybackService")
        // Clients reach the session through this token, which is set once here.
        sessionToken = session.sessionToken
        val callback = MediaSessionCallback(this, player)
        connector = MediaSessionConnector(session).apply {
            setPlaybackPreparer(callback)
            setMediaMetadataProvider(callback)
            setPlayer(player)
        }
        // The session is activated only after the connector has its preparer, metadata provider
        // and player, so it never takes commands with nothing attached.
        session.isActive = true
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot =
        BrowserRoot("root", null)

    /**
     * The result is sent at once and is always empty.
     */
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        result.sendResult(mutableListOf())
    }

    override fun onDestroy() {
        // Teardown runs in reverse order: the player is detached from the connector before the
        // session and then the player are released.
        connector.setPlayer(null)
        session.release()
        player.release()
        super.onDestroy()
    }
}
