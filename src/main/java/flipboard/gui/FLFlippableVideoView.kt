package flipboard.gui

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.video.VideoSize
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * An inline video on a page (an item's clip or a video ad), played with ExoPlayer into a
 * [TextureView] so it can sit inside flipping pages. It plays only when asked ([playVideo]) or,
 * with [autoPlay], once its page is active; state changes go out on [videoStateObservable].
 */
class FLFlippableVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class VideoState { Preparing, Prepared, Buffering, Buffered, Playing, Paused, Stopped, Error }

    class VideoStateMessage(val videoState: VideoState)

    private val textureView = TextureView(context)
    private val videoStates = PublishSubject.create<VideoStateMessage>().toSerialized()
    private var player: ExoPlayer? = null
    private var looping = false
    private var startMuted = true
    private var videoWidth = 0
    private var videoHeight = 0
    private var cropToFit = false
    private var playStartedAt = 0L
    private var watchedMillis = 0L
    private var bufferingUpdateListener: android.media.MediaPlayer.OnBufferingUpdateListener? = null

    /** The clip to play; setting another one stops the current one. */
    var videoUrl: String? = null
        set(value) {
            if (field != value) {
                field = value
                releasePlayer()
            }
        }

    /** Plays by itself whenever the page is active. */
    var autoPlay = false
        set(value) {
            field = value
            if (value && pageActive) playVideo()
        }

    /** Whether the page holding the video is the one shown; leaving it pauses the video. */
    var pageActive = false
        set(value) {
            field = value
            if (!value) pauseVideo() else if (autoPlay) playVideo()
        }

    /** Called with the clip's length in seconds once it is known. */
    var durationCallback: ((Int) -> Unit)? = null

    /** Times the clip started over since the last [resetLoopCount]. */
    var loopCount = 0
        private set

    val videoStateObservable: Observable<VideoStateMessage>
        get() = videoStates

    /** Seconds played so far (across loops). */
    val totalWatchedTime: Long
        get() = (watchedMillis + (if (playStartedAt > 0) System.currentTimeMillis() - playStartedAt else 0)) / 1000

    /** The clip's length in milliseconds, or -1 while unknown. */
    val duration: Long
        get() = player?.duration?.takeIf { it > 0 } ?: -1

    val currentPosition: Long
        get() = player?.currentPosition ?: 0

    /** The height the picture takes inside the view. */
    val scaledHeight: Int
        get() = if (videoWidth > 0 && videoHeight > 0 && !cropToFit) minOf(measuredHeight, measuredWidth * videoHeight / videoWidth) else measuredHeight

    init {
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    fun setLooping(loop: Boolean) {
        looping = loop
        player?.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }

    fun setStartMuted(muted: Boolean) {
        startMuted = muted
        player?.volume = if (muted) 0f else 1f
    }

    /** The clip's size, so the view can keep its aspect ratio before the clip loads. */
    fun setVideoDimensions(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    /** Fill the view (cropping) instead of fitting the whole picture in it. */
    fun setCropToFit(crop: Boolean) {
        cropToFit = crop
        requestLayout()
    }

    fun resetLoopCount() {
        loopCount = 0
    }

    fun playVideo() {
        val url = videoUrl ?: return
        val exoPlayer = player ?: ExoPlayer.Builder(context).build().also { created ->
            player = created
            created.setVideoTextureView(textureView)
            created.repeatMode = if (looping) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            created.volume = if (startMuted) 0f else 1f
            created.addListener(playerListener)
            created.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
            created.prepare()
            post(VideoState.Preparing)
        }
        exoPlayer.playWhenReady = true
    }

    fun pauseVideo() {
        player?.playWhenReady = false
    }

    fun startPlayback() = playVideo()

    fun pausePlayback() = pauseVideo()

    fun seekToPosition(positionMs: Long) {
        player?.seekTo(positionMs)
    }

    private fun post(state: VideoState) {
        videoStates.onNext(VideoStateMessage(state))
    }

    private val playerListener = object : Player.Listener {
        var prepared = false

        override fun onPlaybackStateChanged(playbackState: Int) {
            // ExoPlayer has no buffering callback of its own; the buffered share is read on every change.
            player?.let { bufferingUpdateListener?.onBufferingUpdate(null, it.bufferedPercentage) }
            when (playbackState) {
                Player.STATE_BUFFERING -> post(VideoState.Buffering)
                Player.STATE_READY -> {
                    if (!prepared) {
                        prepared = true
                        post(VideoState.Prepared)
                        player?.duration?.takeIf { it > 0 }?.let { durationCallback?.invoke((it / 1000).toInt()) }
                    } else {
                        post(VideoState.Buffered)
                    }
                }
                Player.STATE_ENDED -> post(VideoState.Stopped)
                else -> Unit
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                playStartedAt = System.currentTimeMillis()
                post(VideoState.Playing)
            } else {
                if (playStartedAt > 0) watchedMillis += System.currentTimeMillis() - playStartedAt
                playStartedAt = 0
                post(VideoState.Paused)
            }
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) loopCount++
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (videoSize.width > 0 && videoSize.height > 0) setVideoDimensions(videoSize.width, videoSize.height)
        }

        override fun onPlayerError(error: PlaybackException) {
            post(VideoState.Error)
        }
    }

    private fun releasePlayer() {
        player?.let {
            if (playStartedAt > 0) watchedMillis += System.currentTimeMillis() - playStartedAt
            playStartedAt = 0
            it.removeListener(playerListener)
            it.release()
        }
        player = null
        playerListener.prepared = false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        releasePlayer()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (videoWidth > 0 && videoHeight > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            var height = width * videoHeight / videoWidth
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) height = minOf(height, MeasureSpec.getSize(heightMeasureSpec))
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /** Told the buffered percentage (0-100) of the clip whenever the playback state changes; no MediaPlayer is passed. */
    fun setOnBufferingUpdateListener(listener: android.media.MediaPlayer.OnBufferingUpdateListener?) {
        bufferingUpdateListener = listener
    }
}
