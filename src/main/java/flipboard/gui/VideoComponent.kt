package flipboard.gui

import android.net.Uri
import android.view.View
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.toolbox.usage.UsageEvent

/**
 * Plays one video at a time in [playerView] with ExoPlayer, showing [loadingView] while it
 * buffers, and reports readiness, progress, play time and the keep-screen-on state to the
 * listener given to [load]. The IMA preroll ([adTagUri]) is not served here, so no ad plays.
 */
class VideoComponent(
    private val playerView: PlayerView,
    private val loadingView: View,
    showMediaController: Boolean = true,
    private val controlView: PlayerControlView? = null
) {
    interface VideoComponentListener {
        fun onVideoReady()
        fun onAdEvent(event: AdEvent, waitingForAppEvents: Boolean)
        fun onProgress(percentage: Float, durationMs: Long)
        fun onPlaybackStopped(playDuration: Long, droppedFrames: Int)
        fun onKeepScreenOn(keepScreenOn: Boolean)
    }

    private var player: ExoPlayer = ExoPlayer.Builder(playerView.context).build()
    private var released = false
    private var listener: VideoComponentListener? = null
    private var playStartedAt = 0L
    private var playedMs = 0L

    var adTagUri: Uri? = null
    var prerollReason: UsageEvent.PrerollReason? = null
    var isAutoPlay = false

    val duration: Long
        get() = player.duration.coerceAtLeast(0)
    val position: Long
        get() = player.currentPosition

    /** The share played so far, 0 to 1. */
    val progress: Float
        get() = if (duration > 0) position.toFloat() / duration else 0f

    init {
        playerView.useController = showMediaController
        attach()
    }

    /** Shows [player] in the views and reports its events; load() attaches a new one after release(). */
    private fun attach() {
        playerView.player = player
        controlView?.player = player
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                loadingView.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                if (playbackState == Player.STATE_READY) {
                    listener?.onVideoReady()
                    listener?.onProgress(progress * 100, duration)
                } else if (playbackState == Player.STATE_ENDED) {
                    listener?.onProgress(100f, duration)
                    stopClock()
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) playStartedAt = System.currentTimeMillis() else stopClock()
                listener?.onKeepScreenOn(isPlaying)
            }

            override fun onPlayerError(error: PlaybackException) {
                loadingView.visibility = View.GONE
            }
        })
    }

    fun load(url: String, mimeType: String?, listener: VideoComponentListener) {
        this.listener = listener
        playedMs = 0
        if (released) {
            player = ExoPlayer.Builder(playerView.context).build()
            released = false
            attach()
        }
        val mediaItem = MediaItem.Builder().setUri(url).apply { if (mimeType != null) setMimeType(mimeType) }.build()
        player.setMediaItem(mediaItem)
        player.prepare()
    }

    fun play() {
        player.play()
    }

    fun pause() {
        player.pause()
    }

    fun isMuted(): Boolean = player.volume == 0f

    /** Stops playback and reports the time played; the component can load again. */
    fun reset() {
        stopClock()
        player.stop()
        player.clearMediaItems()
        listener?.onPlaybackStopped(playedMs, 0)
        playedMs = 0
    }

    fun release() {
        stopClock()
        listener?.onPlaybackStopped(playedMs, 0)
        playedMs = 0
        listener = null
        player.release()
        released = true
    }

    private fun stopClock() {
        if (playStartedAt > 0) {
            playedMs += System.currentTimeMillis() - playStartedAt
            playStartedAt = 0
        }
    }
}
