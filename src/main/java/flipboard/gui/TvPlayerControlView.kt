/*
 * Runs a player control bar that adds previous/next buttons, a play/pause toggle on the fullscreen
 * button, and an auto-next panel that counts down and then plays the next item. Every show()
 * refreshes the icons, the navigation buttons, the auto-next state and the hide timeout from
 * mediaPlayerController before the base controller is shown. The countdown is an Rx interval kept
 * in countdownDisposable, and autoNextCancelled tracks whether the user has declined auto-next.
 * Hiding while a countdown runs sets autoNextCancelled, so the panel stays hidden until a
 * previous/next/auto-next action clears it.
 */
package flipboard.gui

import android.content.Context
import android.content.res.Configuration
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerControlView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import dk.StringFormatter
import util.setTextOrHide
import flipboard.model.FeedItem
import flipboard.service.ConfigProvider
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import java.util.concurrent.TimeUnit
import res.DrawableIds
import res.StringIds
import res.ViewIds
import app.messaging.NoOpConsumer
import util.bindToView
import util.findActivity
import utilities.formatElapsed

/**
 * Player controls for the TV player, with previous/next navigation and an auto-next countdown.
 */
class TvPlayerControlView(context: Context, attrs: AttributeSet) : PlayerControlView(context, attrs) {

    private val playButton: ImageView by bindView(ViewIds.play_button)
    private val fullscreenButton: ImageView by bindView(ViewIds.fullscreen_button)
    private val nextButton: ImageView by bindView(ViewIds.next_button)
    private val previousButton: ImageView by bindView(ViewIds.previous_button)

    private val manualNextGroup: View by bindView(ViewIds.manual_next_group)
    private val autoNextVideoTitleView: TextView by bindView(ViewIds.auto_next_video_title)
    private val autoNextVideoPublisher: TextView by bindView(ViewIds.auto_next_video_publisher)
    private val autoNextVideoDuration: TextView by bindView(ViewIds.auto_next_video_duration)
    private val autoNextVideoImageView: FLMediaView by bindView(ViewIds.auto_next_video_image)
    private val autoNextCountDownView: TextView by bindView(ViewIds.auto_next_count_down)
    private val autoNextCancelButton: View by bindView(ViewIds.auto_next_cancel_button)
    private val autoNextGroup: View by bindView(ViewIds.auto_next_group)
    private val autoNextButton: View by bindView(ViewIds.auto_next_button)

    /**
     * Starts at 0, so the first configuration change that reports a nonzero orientation refreshes
     * the fullscreen icon.
     */
    private var lastOrientation = 0

    /**
     * When showing auto-next controls, disposing this immediately stops the count down.
     */
    private var countdownDisposable: Disposable? = null

    /**
     * Set when the auto next countdown is cancelled or interrupted; keeps the auto next controls
     * hidden until another item is played.
     */
    private var autoNextCancelled = false

    /**
     * Callback when this view is shown or hidden.
     */
    var showHideCallback: ((isShowing: Boolean) -> Unit)? = null

    /**
     * Must be assigned before show() or any button click, because every update and click handler
     * reads it; an unset value throws UninitializedPropertyAccessException.
     */
    lateinit var mediaPlayerController: PlayerController

    init {
        fullscreenButton.setOnClickListener(::togglePlayPause)
        autoNextCancelButton.setOnClickListener(::onAutoNextCancelClicked)
        autoNextButton.setOnClickListener(::onAutoNextClicked)
    }

    /**
     * Swaps the auto-next panel and the manual next controls, animating the change; exactly one of
     * the two is visible afterwards.
     */
    private fun showAutoNextGroup(show: Boolean) {
        TransitionManager.beginDelayedTransition(this)
        autoNextGroup.visibility = if (show) View.VISIBLE else View.GONE
        manualNextGroup.visibility = if (show) View.GONE else View.VISIBLE
    }

    /**
     * Handles the auto next countdown logic.
     */
    private fun updateAutoNextState() {
        // When there is a next item, its title, publisher, duration and image are filled in even
        // if the panel ends up hidden, so the views stay current for a later show().
        val hasNext = mediaPlayerController.hasNext()
        if (hasNext) {
            val nextItem = mediaPlayerController.getNextItem()
            if (nextItem != null) {
                autoNextVideoTitleView.setTextOrHide(nextItem.strippedTitle)
                autoNextVideoPublisher.setTextOrHide(nextItem.authorSectionLink?.title)
                autoNextVideoDuration.setTextOrHide(nextItem.duration.formatElapsed().toString())
                ImageLoader.createRequestFactory(context).fromImage(nextItem.availableImage).intoMediaView(autoNextVideoImageView)
            }
        }
        // The countdown starts only at the exact end of playback (position equals duration), with
        // a next item available and auto-next not declined; any other state shows the manual
        // controls.
        if (autoNextCancelled || !hasNext || mediaPlayerController.getCurrentPosition() != mediaPlayerController.getDuration()) {
            showAutoNextGroup(false)
        } else {
            val countDownSeconds = ConfigProvider.current().playerAutoPlayCountDownSeconds
            autoNextCountDownView.text = StringFormatter.format(findActivity().getString(StringIds.auto_next_count_down_format), countDownSeconds)
            // Disposes any earlier countdown so that repeated show() calls never run two timers
            // against the same text view.
            countdownDisposable?.dispose()
            // intervalRange emits count+1 values 0..count, the first at once and then one per
            // second; with 5 seconds configured it shows 5,4,3,2,1,0 over five seconds and then
            // completes into onAutoNextCountdownFinished.
            countdownDisposable = Observable.intervalRange(0L, countDownSeconds + 1L, 0L, 1L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindToView(this)
                    .doOnNext { autoNextCountDownView.text = StringFormatter.format(findActivity().getString(StringIds.auto_next_count_down_format), countDownSeconds - it) }
                    .doOnComplete { onAutoNextCountdownFinished() }
                    .subscribeWith(NoOpConsumer())
            showAutoNextGroup(true)
        }
    }

    private fun updateFullscreenIcon() {
        // Picks the icon from the current playing state; togglePlayPause and orientation changes
        // call this again to keep it in step.
        val iconRes = if (mediaPlayerController.isPlaying()) DrawableIds.fullscreen_button_active else DrawableIds.fullscreen_button_inactive
        fullscreenButton.setImageResource(iconRes)
        fullscreenButton.visibility = View.VISIBLE
    }

    private fun updatePlayIcon() {
        // At the exact end of playback the play button shows the replay image; any other position
        // shows the default image.
        if (mediaPlayerController.getDuration() == mediaPlayerController.getCurrentPosition()) {
            playButton.setImageResource(DrawableIds.play_button_replay)
        } else {
            playButton.setImageResource(DrawableIds.play_button_default)
        }
    }

    private fun updateNavigationButtons() {
        // Without a playlist both buttons are made fully transparent but stay VISIBLE; with one, a
        // missing neighbour is dimmed to 0.4 and made inert.
        if (mediaPlayerController.hasPlaylist()) {
            previousButton.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
            if (mediaPlayerController.hasPrevious()) {
                previousButton.alpha = 1.0f
                previousButton.setOnClickListener { onPreviousClicked() }
            } else {
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                // Comes after setOnClickListener(null) because Android's setOnClickListener turns
                // clickable on, so the order keeps the button inert.
                previousButton.isClickable = false
            }
            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1.0f
                nextButton.setOnClickListener(::onNextClicked)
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

    // Auto hide as usual while more than 3 seconds remain; near the end keep the controls up,
    // so the user can decide about auto playing.
    fun updateTimeout() {
        // Example: duration 60000 and position 58000 leave 2000, which is not above 3000, so the
        // controls stay up; this keeps the auto-next panel visible at the end.
        if (mediaPlayerController.getDuration() - mediaPlayerController.getCurrentPosition() > 3000) {
            setShowTimeoutMs(3000) // auto hide usual 3 seconds
        } else {
            setShowTimeoutMs(-1) // never hide automatically when at most 3 seconds remain
        }
    }

    /**
     * Hide the controller.
     */
    override fun hide() {
        TransitionManager.beginDelayedTransition(this)
        // If a countdown was still running, hiding counts as declining auto-next, so the next
        // show() will not restart it; handlers that should not do this null countdownDisposable
        // before calling hide().
        countdownDisposable?.apply {
            dispose()
            countdownDisposable = null
            autoNextCancelled = true
        }
        super.hide()
        showHideCallback?.invoke(false)
    }

    /**
     * Show the controller.
     */
    override fun show() {
        TransitionManager.beginDelayedTransition(this)
        // The controls are refreshed before super.show() so that they appear already in their
        // final state.
        updatePlayIcon()
        updateFullscreenIcon()
        updateNavigationButtons()
        updateAutoNextState()
        updateTimeout()
        super.show()
        showHideCallback?.invoke(true)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only orientation changes refresh the icon; other configuration changes are ignored.
        if (lastOrientation != newConfig.orientation) {
            updateFullscreenIcon()
            lastOrientation = newConfig.orientation
        }
    }

    private fun onPreviousClicked() {
        // A manual navigation re-enables auto-next for the item that now plays.
        autoNextCancelled = false
        mediaPlayerController.playPrevious(UsageEvent.PlaybackStartMethodData.manual_previous)
        hide()
    }

    private fun onNextClicked(ignored: View) {
        autoNextCancelled = false
        mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.manual_next)
        hide()
    }

    private fun onAutoNextCancelClicked(ignored: View) {
        // Marks the decline and stops the timer at once, leaving the controls on screen with the
        // manual next group.
        autoNextCancelled = true
        countdownDisposable?.apply {
            dispose()
            countdownDisposable = null
        }
        showAutoNextGroup(false)
    }

    private fun onAutoNextClicked(ignored: View) {
        // The timer is stopped and nulled before hide(), so hide() does not mark auto-next as
        // declined; playback advances only when a next item still exists, but the controls hide
        // either way.
        countdownDisposable?.apply {
            dispose()
            countdownDisposable = null
        }
        if (mediaPlayerController.hasNext()) {
            mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.auto_next_manual)
            autoNextCancelled = false
        }
        hide()
    }

    private fun onAutoNextCountdownFinished() {
        autoNextCancelled = false
        mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.auto_next_countdown)
        // Nulling before hide() keeps hide() from disposing the finished stream and from setting
        // autoNextCancelled.
        countdownDisposable = null
        hide()
    }

    /**
     * Wired to the fullscreen button in init; it flips playback and then refreshes that button's
     * icon.
     */
    private fun togglePlayPause(ignored: View) {
        if (mediaPlayerController.isPlaying()) {
            mediaPlayerController.pause()
        } else {
            mediaPlayerController.play()
        }
        updateFullscreenIcon()
    }

    companion object

    /**
     * Supplies playback state and playlist navigation to the controls; durations and positions are
     * compared with each other and against millisecond thresholds in updateTimeout.
     */
    interface PlayerController {

        fun getDuration(): Long

        fun getCurrentPosition(): Long

        fun play()

        fun pause()

        fun isPlaying(): Boolean

        fun hasPrevious(): Boolean

        fun playPrevious(eventData: UsageEvent.PlaybackStartMethodData)

        fun hasNext(): Boolean

        fun playNext(eventData: UsageEvent.PlaybackStartMethodData)

        fun getNextItem(): FeedItem?

        fun hasPlaylist(): Boolean
    }
}
