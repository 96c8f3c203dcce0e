/*
 * An overlay of playback controls that never plays media itself: it reads position, duration and
 * buffer from a MediaPlayerController and calls it for play, pause, seek, fullscreen and
 * navigation. setUpListeners() must be called once to wire the buttons and the seek bar and to set
 * the seek bar's 1000-step scale. show() refreshes every control, starts a 100 ms progress timer
 * and fades the overlay in, posting an auto-hide after 3 s unless less than 3 s of media remain.
 * hide() stops the timer, cancels any running auto-next countdown and fades the overlay out to
 * INVISIBLE. When the controller reports position equal to duration and a next item exists, show()
 * starts a countdown that calls next() at zero. The autoNextCancelled flag, shared by hide, the
 * cancel button and the navigation handlers, keeps that countdown from restarting.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.messaging.NoOpConsumer
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import app.startup.TimeUtils
import util.bindToView
import util.findActivity
import dk.StringFormatter
import util.setTextOrHide
import flipboard.model.FeedItem
import flipboard.service.ConfigProvider
import flipboard.util.ImageLoader
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import res.ColorIds
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds

class VideoControlsView(
        context: Context,
        val mediaPlayerController: MediaPlayerController
) : ConstraintLayout(context) {

    /**
     * Positions and durations are formatted and compared as milliseconds, and getBufferPercentage
     * is treated as 0 to 100, since it is divided by 100 against the seek bar scale.
     */
    interface MediaPlayerController {
        fun start()
        fun pause()
        fun getDuration(): Int
        fun getCurrentPosition(): Int
        fun seekTo(position: Int)
        fun isPlaying(): Boolean
        fun getBufferPercentage(): Int
        fun isFullscreen(): Boolean
        fun enterFullscreen()
        fun exitFullscreen()
        fun hasNavigation(): Boolean
        fun hasNext(): Boolean
        fun hasPrevious(): Boolean
        fun next()
        fun previous()
        fun getCurrentItem(): FeedItem?
        fun onSeekBack()
    }

    private val playTimeView: TextView by bindView(ViewIds.video_controls_play_time)
    private val seekBar: SeekBar by bindView(ViewIds.video_controls_seek_bar)
    private val playButton: ImageView by bindView(ViewIds.video_controls_play_button)
    private val durationView: TextView by bindView(ViewIds.video_controls_duration)
    private val fullscreenButton: ImageView by bindView(ViewIds.video_controls_fullscreen_button)
    private val nextButton: ImageView by bindView(ViewIds.video_controls_next_button)
    private val previousButton: ImageView by bindView(ViewIds.video_controls_previous_button)
    /**
     * This group and autoNextGroup are shown one at a time by setAutoNextVisible.
     */
    private val manualNextGroup: View by bindView(ViewIds.video_controls_manual_next_group)
    private val autoNextVideoTitleView: TextView by bindView(ViewIds.video_controls_auto_next_title)
    private val autoNextVideoPublisher: TextView by bindView(ViewIds.video_controls_auto_next_publisher)
    private val autoNextVideoDuration: TextView by bindView(ViewIds.video_controls_auto_next_duration)
    private val autoNextVideoImageView: FLMediaView by bindView(ViewIds.video_controls_auto_next_image)
    private val autoNextCountDownView: TextView by bindView(ViewIds.video_controls_auto_next_count_down)
    private val autoNextCancelButton: View by bindView(ViewIds.video_controls_auto_next_cancel_button)
    private val autoNextGroup: View by bindView(ViewIds.video_controls_auto_next_group)
    private val autoNextButton: View by bindView(ViewIds.video_controls_auto_next_button)

    /**
     * Non-null only while the 100 ms progress interval is subscribed, and stopProgressTimer clears
     * it.
     */
    private var progressTimer: Disposable? = null
    /**
     * Last orientation seen. Because it starts at 0, the first configuration change with a defined
     * orientation refreshes the fullscreen icon.
     */
    private var orientation: Int = 0

    init {
        LayoutInflater.from(context).inflate(LayoutIds.video_controls, this)
        setBackgroundResource(ColorIds.video_controls_background)

        // Starts GONE. show() makes it VISIBLE only when its fade-in ends, and hide() leaves it
        // INVISIBLE rather than GONE.
        visibility = VISIBILITY_GONE
    }

    private fun togglePlayPause() {
        // The progress timer runs only while playing, so it is stopped on pause and restarted on
        // play. updatePlayButton then picks the icon from the controller's new isPlaying state.
        if (mediaPlayerController.isPlaying()) {
            stopProgressTimer()
            mediaPlayerController.pause()
        } else {
            startProgressTimer()
            mediaPlayerController.start()
        }
        updatePlayButton()
    }

    /**
     * show() removes this before posting it again, so each show() restarts a single 3 s hide
     * window.
     */
    private val autoHideRunnable = Runnable { hideOnTimeout() }

    private fun hideOnTimeout() {
        hide()
    }

    private fun onPlayClicked(view: View) {
        // Calling show() after toggling refreshes the controls and restarts the auto-hide delay on
        // every tap.
        togglePlayPause()
        show()
    }

    /**
     * Holds the running countdown, and refreshAutoNext disposes any earlier one before starting
     * another.
     */
    private var autoNextDisposable: Disposable? = null
    /**
     * While true, refreshAutoNext starts no countdown; navigation or a finished countdown resets
     * it.
     */
    private var autoNextCancelled = false

    private fun onFullscreenClicked(view: View) {
        if (mediaPlayerController.isFullscreen()) {
            mediaPlayerController.exitFullscreen()
        } else {
            mediaPlayerController.enterFullscreen()
        }

        updateFullscreenIcon()
    }

    private fun onAutoNextCancelClicked(view: View) {
        // Marking the countdown as cancelled keeps a later show() at the end of the media from
        // restarting it. The view then switches back to the manual navigation group.
        autoNextCancelled = true
        autoNextDisposable?.dispose()
        autoNextDisposable = null
        setAutoNextVisible(false)
    }

    private fun onAutoNextClicked(view: View) {
        // The countdown is disposed first so it cannot also call next() when it completes. The
        // cancel flag is reset only when there was a next item to move to.
        autoNextDisposable?.dispose()
        autoNextDisposable = null

        if (mediaPlayerController.hasNext()) {
            mediaPlayerController.next()
            autoNextCancelled = false
        }
        hide()
    }

    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        // Seek bar progress when a drag began, used to detect a backward seek.
        private var progressAtTouchStart: Int = 0

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Programmatic updates from updateProgress arrive with fromUser false and are ignored,
            // so they never feed back into seekTo.
            if (!fromUser) {
                return
            } else {
                // Example: duration 200000 ms, progress 250 and max 1000 give 200000*250/1000 =
                // 50000 ms. Long arithmetic keeps duration times 1000 from overflowing Int once
                // duration exceeds 2147483 ms.
                val newPosition = (mediaPlayerController.getDuration().toLong() * progress / this@VideoControlsView.seekBar.max).toInt()
                mediaPlayerController.seekTo(newPosition)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            progressAtTouchStart = this@VideoControlsView.seekBar.progress
            // Stopping the timer keeps its ticks from moving the thumb while the user drags it.
            stopProgressTimer()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // A drag that ends left of where it began is reported once through onSeekBack. Then
            // the progress, the icon and the timer are refreshed.
            if (this@VideoControlsView.seekBar.progress < progressAtTouchStart) {
                mediaPlayerController.onSeekBack()
            }
            progressAtTouchStart = this@VideoControlsView.seekBar.progress
            updateProgress()
            updatePlayButton()
            startProgressTimer()
        }
    }

    private fun updateProgress() {
        // Nothing changes while paused, so the bar keeps its last position.
        if (mediaPlayerController.isPlaying()) {
            val currentPosition = mediaPlayerController.getCurrentPosition()
            val duration = mediaPlayerController.getDuration()

            // Only advance the progress while the buffer has caught up with the playback position
            if (duration <= 0 || mediaPlayerController.getBufferPercentage() >= currentPosition * 100 / duration) {
                // Example: position 30000 of 120000 ms needs a buffer of at least 25 percent.
                // Progress then becomes 1000*30000/120000 = 250, and a 40 percent buffer gives
                // secondaryProgress 400. A duration of 0 or less skips only this division.
                if (duration > 0) {
                    val position = (seekBar.max.toLong() * currentPosition / duration).toInt()
                    seekBar.progress = position
                }
                val percent = mediaPlayerController.getBufferPercentage()
                seekBar.secondaryProgress = percent * seekBar.max / 100
                playTimeView.text = formatTime(currentPosition)
            }
        }
    }

    private fun startProgressTimer() {
        // Stopping first keeps a single subscription when show() or a seek restarts the timer.
        // Interval ticks arrive on the computation scheduler, so observeOn moves updateProgress to
        // the main thread for view access, and onBackpressureDrop discards ticks the main thread
        // has not yet taken.
        stopProgressTimer()
        progressTimer = Flowable.interval(100, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Long> { this@VideoControlsView.updateProgress() })
    }

    private fun stopProgressTimer() {
        progressTimer?.let {
            it.dispose()
            progressTimer = null
        }
    }

    /**
     * Truncates to whole seconds and drops the hour field under one hour. For example, 3725000 ms
     * gives 1:02:05, and 65000 ms gives 01:05.
     */
    private fun formatTime(millis: Int): String {
        var millis = millis
        millis /= 1000
        val seconds = millis.toLong() % 60
        val minutes = millis.toLong() / 60 % 60
        val hours = millis.toLong() / 3600
        return if (hours > 0) {
            Formatter(StringBuilder(), Locale.getDefault()).format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            Formatter(StringBuilder(), Locale.getDefault()).format("%02d:%02d", minutes, seconds).toString()
        }
    }

    private fun setAutoNextVisible(visible: Boolean) {
        autoNextGroup.visibility = if (visible) View.VISIBLE else View.GONE
        manualNextGroup.visibility = if (visible) View.GONE else View.VISIBLE
    }

    private fun refreshAutoNext() {
        // The preview fields are filled from getCurrentItem whenever hasNext is true, even when no
        // countdown starts.
        val showAutoNext = mediaPlayerController.hasNext()
        if (showAutoNext) {
            mediaPlayerController.getCurrentItem()?.let {
                autoNextVideoTitleView.setTextOrHide(it.strippedTitle)
                autoNextVideoPublisher.setTextOrHide(it.authorSectionLink?.title)
                autoNextVideoDuration.setTextOrHide(TimeUtils.formatElapsed(it.duration).toString())
                ImageLoader.createRequestFactory(context)
                        .fromImage(it.availableImage)
                        .intoMediaView(autoNextVideoImageView)
            }
        }
        // Count down to the next video once playback has reached the end
        if (!autoNextCancelled && showAutoNext && mediaPlayerController.getCurrentPosition() == mediaPlayerController.getDuration()) {
            // A countdown starts only when position equals duration exactly, a next item exists
            // and the user has not cancelled.
            val countDownSeconds = ConfigProvider.getConfigSetting().playerAutoPlayCountDownSeconds
            autoNextCountDownView.text = StringFormatter.format(findActivity().getString(StringIds.auto_next_countdown_format), countDownSeconds)
            autoNextDisposable?.dispose()
            // intervalRange emits 0 through countDownSeconds at one-second steps with no initial
            // delay. With 5, the label shows 5 down to 0 over five seconds, and completion then
            // calls onAutoNextCountdownFinished.
            autoNextDisposable = Observable.intervalRange(0L, countDownSeconds + 1L, 0, 1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                    .bindToView(this)
                    .doOnNext(Consumer<Long> {
                autoNextCountDownView.text = StringFormatter.format(findActivity().getString(StringIds.auto_next_countdown_format), countDownSeconds - it)
            }).doOnComplete({ onAutoNextCountdownFinished() }).subscribeWith(NoOpConsumer<Long>())
            setAutoNextVisible(true)
        } else {
            setAutoNextVisible(false)
        }
    }

    private fun onAutoNextCountdownFinished() {
        autoNextCancelled = false
        mediaPlayerController.next()
        // The disposable is cleared before hide(), so hide() does not treat the finished countdown
        // as one to cancel and set autoNextCancelled.
        autoNextDisposable = null
        hide()
    }

    private fun updateFullscreenIcon() {
        val resources = if (mediaPlayerController.isFullscreen()) {
            DrawableIds.exit_fullscreen
        } else {
            DrawableIds.enter_fullscreen
        }
        fullscreenButton.setImageResource(resources)
    }

    private fun updateNavButtons() {
        // The buttons stay VISIBLE in every branch: a missing neighbour is dimmed to 0.4 alpha,
        // and without navigation both are fully transparent. isClickable is cleared because
        // setOnClickListener(null) does not undo the clickable flag that an earlier listener set.
        if (mediaPlayerController.hasNavigation()) {
            previousButton.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
            if (mediaPlayerController.hasPrevious()) {
                previousButton.alpha = 1.0f
                previousButton.setOnClickListener { view -> onPreviousClicked(view) }
            } else {
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                previousButton.isClickable = false
            }
            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1.0f
                nextButton.setOnClickListener { view -> onNextClicked(view) }
            } else {
                nextButton.alpha = 0.4f
                nextButton.setOnClickListener(null)
                nextButton.isClickable = false
            }
        } else {
            previousButton.alpha = 0.0f
            previousButton.setOnClickListener(null)
            previousButton.isClickable = false
            nextButton.alpha = 0.0f
            nextButton.setOnClickListener(null)
            nextButton.isClickable = false
        }
    }

    private fun onPreviousClicked(view: View) {
        // Clearing the flag lets the new item count down again at its end.
        autoNextCancelled = false
        mediaPlayerController.previous()
        hide()
    }

    private fun onNextClicked(view: View) {
        autoNextCancelled = false
        mediaPlayerController.next()
        hide()
    }

    fun hide() {
        // Hiding cancels a running countdown, and the flag keeps show() from restarting it for
        // this item.
        if (autoNextDisposable != null) {
            autoNextDisposable?.dispose()
            autoNextCancelled = true
            autoNextDisposable = null
        }
        // Only a fully VISIBLE overlay fades out, so one still fading in is left alone. The fade
        // ends at INVISIBLE, which keeps the view's layout space.
        if (isShowing()) {
            try {
                this.stopProgressTimer()
                this.animate().alpha(0f).setInterpolator(DecelerateInterpolator()).setDuration(300)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                this@VideoControlsView.visibility = View.INVISIBLE
                            }
                        })
            } catch (e: IllegalArgumentException) {
                Log.w("video", "already removed")
            }
        }
    }

    fun setUpListeners() {
        // Until this runs, no control reacts. The max of 1000 is the scale that both the seek and
        // the progress arithmetic divide by.
        playButton.setOnClickListener { view -> onPlayClicked(view) }
        seekBar.setOnSeekBarChangeListener(seekBarListener)
        seekBar.max = 1000
        fullscreenButton.setOnClickListener { view -> onFullscreenClicked(view) }
        autoNextCancelButton.setOnClickListener { view -> onAutoNextCancelClicked(view) }
        autoNextButton.setOnClickListener { view -> onAutoNextClicked(view) }
    }

    /**
     * Only VISIBLE counts, so the overlay reads as hidden during its fade-in and after hide().
     */
    fun isShowing(): Boolean = visibility == View.VISIBLE

    fun show() {
        durationView.text = formatTime(mediaPlayerController.getDuration())
        updatePlayButton()
        updateNavButtons()
        refreshAutoNext()
        startProgressTimer()

        // show() and hide() each set a listener on the view's shared animator, replacing the
        // other's, so the latest call decides the visibility set at the animation's end.
        this.animate().alpha(1f).setInterpolator(DecelerateInterpolator()).setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        this@VideoControlsView.visibility = View.VISIBLE
                    }
                })
        removeCallbacks(autoHideRunnable)
        // Example: with duration 60000 and position 58000, 2000 ms remain, so no auto-hide is
        // posted and the controls stay up through the end for the countdown.
        val timeRemaining = mediaPlayerController.getDuration() - mediaPlayerController.getCurrentPosition()
        if (timeRemaining > 3000) {
            postDelayed(autoHideRunnable, 3000)
        }
    }

    fun updatePlayButton() {
        val resourceId: Int
        if (mediaPlayerController.isPlaying()) {
            resourceId = DrawableIds.pause
        } else if (mediaPlayerController.getCurrentPosition() == mediaPlayerController.getDuration()) {
            resourceId = DrawableIds.replay
        } else {
            resourceId = DrawableIds.play
        }

        playButton.setImageResource(resourceId)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only a change of orientation refreshes the fullscreen icon; other configuration changes
        // are ignored.
        if (orientation != newConfig.orientation) {
            updateFullscreenIcon()
            orientation = newConfig.orientation
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the 100 ms timer so it no longer updates a detached view.
        stopProgressTimer()
        super.onDetachedFromWindow()
    }

    companion object {
        const val VISIBILITY_GONE = View.GONE
    }
}
