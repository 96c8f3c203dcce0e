/*
 * Shows a looping ad video as a carousel page and reports its playback metrics. bind stores the
 * feed item, removes any overlay left by an earlier bind, sets up the video view, subscribes once
 * to its state changes to switch the progress bar and play button, and adds an overlay when
 * customizations exist. setCarouselPageActive plays the video at once when signed out, or shows a
 * play button otherwise. Loop and watch-time metrics are flushed whenever the page goes inactive
 * and on each elapsed tick while visible. feedItem is lateinit, so bind must run before getItem,
 * metrics or duration reporting.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import ek.PageLifecycle

import flipboard.gui.FLFlippableVideoView
import flipboard.gui.bindView
import flipboard.gui.section.CarouselActiveListener
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.AdManager
import flipboard.gui.board.AdHelper

import app.messaging.NoOpConsumer
import app.startup.CrashReporter
import app.startup.ElapsedTimeTracker
import app.startup.VideoSourceManager

import hi.VastParser

import res.LayoutIds
import res.ViewIds

class VideoCarouselItemView(context: Context) : FrameLayout(context), CarouselActiveListener,
    CarouselPage, ElapsedTimeTracker.ElapsedCallbacks, PageLifecycle {

    private val videoViewProperty = bindView<FLFlippableVideoView>(ViewIds.video_carousel_video_view)
    private val videoFrameProperty = bindView<FrameLayout>(ViewIds.video_carousel_frame)
    private val progressBarProperty = bindView<ProgressBar>(ViewIds.video_carousel_progress)
    private val playButtonProperty = bindView<View>(ViewIds.video_carousel_play_button)

    /**
     * These are read only after init inflates the layout, so each id resolves to a child of this
     * view.
     */
    private val videoView: FLFlippableVideoView by videoViewProperty
    private val videoFrame: FrameLayout by videoFrameProperty
    val progressBar: ProgressBar by progressBarProperty
    val playButton: View by playButtonProperty
    private lateinit var feedItem: FeedItem
    private var overlayView: OverlayAdItemView? = null
    /**
     * Guards the state subscription so later binds of a reused view do not add more subscribers;
     * the subscriber touches only this view's progress bar and play button, so one subscription
     * serves every item.
     */
    private var videoStateSubscribed = false
    /**
     * Drives onElapsed; onPageVisibilityChanged switches it on and off.
     */
    private val clickHelper = ElapsedTimeTracker(this)

    private val overlayViews = mutableListOf<View>()
    /**
     * The same five-flag array is passed to every quartile report and is never reset here, even on
     * rebind.
     */
    private val overlayFlags = booleanArrayOf(false, false, false, false, false)

    companion object {
        // In signed-in mode bind leaves the URL unset, so the tap supplies it from the current
        // item before playing.
        private fun onPlayClicked(itemView: VideoCarouselItemView, view: View) {
            itemView.playButton.visibility = View.GONE
            itemView.videoView.videoUrl = itemView.getItem().getCustomizerVideoUrl()
            itemView.videoView.playVideo()
        }

        private fun onVideoFrameClicked(item: FeedItem, view: View) {
            AdManager.trackAdClick(item.clickValue, item.clickTrackingUrls, item.flintAd, false)
        }
    }

    init {
        LayoutInflater.from(context).inflate(LayoutIds.video_carousel_item, this)
        playButton.setOnClickListener {
            onPlayClicked(this@VideoCarouselItemView, it)
        }
    }

    fun isSelectable(x: Int): Boolean {
        return true
    }

    override fun onPageVisibilityChanged(active: Boolean): Boolean {
        clickHelper.setActive(active)
        return active
    }

    override fun onElapsed(ms: Long) {
        if (visibility == View.VISIBLE) {
            updateAdMetrics()
        }
    }

    // Reports the loop count and the watched time to the ad's metric endpoints
    private fun updateAdMetrics() {
        // Logs loopCount plus one, e.g. 3 when loopCount is 2, then resets the count so the next
        // flush does not report those loops again.
        feedItem.metricValues?.let { metricValues ->
            metricValues.loops?.let { loops ->
                val loopCount = videoView.loopCount + 1
                AdManager.logAdMetricDuration(loops, loopCount.toLong(), feedItem.flintAd, false, null, false)
                videoView.resetLoopCount()
            }
        }
        feedItem.metricValues?.let { metricValues ->
            metricValues.playback_duration?.let {
                val totalWatchedTime = videoView.totalWatchedTime
                // A watched time of 0 or 1 is not logged.
                if (totalWatchedTime > 1) {
                    AdManager.logAdMetricDuration(it, totalWatchedTime, feedItem.flintAd, false, null, false)
                }
            }
        }
    }

    override fun bind(previousSection: Section?, section: Section, feedItem: FeedItem) {
        this.feedItem = feedItem
        // Clears overlays from the previous item so a reused view does not stack them.
        for (view in overlayViews) {
            videoFrame.removeView(view)
        }
        overlayViews.clear()
        overlayView = null
        if (VideoSourceManager.isSignedOut) {
            videoView.videoUrl = feedItem.getCustomizerVideoUrl()
        }
        videoView.setLooping(true)
        // Starts muted unless the render hints explicitly set autoplayWithoutSound to false;
        // missing hints also mean muted.
        videoView.setStartMuted(feedItem.getItemRenderHints()?.autoplayWithoutSound != false)
        if (feedItem.videoInfo != null) {
            videoFrame.setOnClickListener {
                onVideoFrameClicked(feedItem, it)
            }
        } else {
            // Without videoInfo no ad click is tracked for the frame.
            videoFrame.isClickable = false
        }
        if (!videoStateSubscribed) videoView.videoStateObservable.subscribe(object : NoOpConsumer<FLFlippableVideoView.VideoStateMessage>() {
            override fun onNext(item: FLFlippableVideoView.VideoStateMessage) {
                when (item.videoState) {
                    FLFlippableVideoView.VideoState.Buffered,
                    FLFlippableVideoView.VideoState.Playing,
                    FLFlippableVideoView.VideoState.Stopped ->
                        progressBar.visibility = View.GONE
                    // The spinner appears only while the play button is hidden, so the two never
                    // show together.
                    FLFlippableVideoView.VideoState.Buffering,
                    FLFlippableVideoView.VideoState.Preparing ->
                        if (playButton.visibility != View.VISIBLE) {
                            progressBar.visibility = View.VISIBLE
                        }
                    FLFlippableVideoView.VideoState.Paused,
                    FLFlippableVideoView.VideoState.Prepared -> {
                        progressBar.visibility = View.GONE
                        playButton.visibility = View.VISIBLE
                    }
                    FLFlippableVideoView.VideoState.Error -> {
                        CrashReporter.reportThrowable(IllegalStateException("Error playing video"))
                    }
                    else -> {}
                }
            }
        })
        videoStateSubscribed = true
        // Replaced on each bind; reportDuration reads the current feedItem field.
        videoView.durationCallback = {
            reportDuration(it)
        }
        if (!feedItem.getOverlayCustomizations().isNullOrEmpty()) {
            val overlay = OverlayAdItemView(context)
            overlay.setIndex(0)
            overlay.bind(previousSection, section, feedItem)
            videoFrame.addView(overlay)
            overlayViews.add(overlay)
            overlayView = overlay
        }
    }

    private fun reportDuration(duration: Int) {
        AdHelper.trackQuartileProgress(
            null, duration, feedItem.metricValues,
            null, 0f, null, VastParser.parse(feedItem.vast)?.ad?.creatives?.mapNotNull { it.linear?.tracking },
            overlayFlags, false, false, false
        )
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): VideoCarouselItemView {
        return this
    }

    override fun onStarted() {}

    fun canHandleTouch(): Boolean = true

    override fun setCarouselPageActive(active: Boolean) {
        val autoPlay = VideoSourceManager.isSignedOut
        videoView.pageActive = active
        videoView.autoPlay = autoPlay

        // Signed out: the video autoplays, so the play button is hidden and leaving the page
        // pauses and flushes metrics.
        if (autoPlay) {
            playButton.visibility = View.GONE
            if (active) {
                videoView.playVideo()
            } else {
                videoView.pauseVideo()
                updateAdMetrics()
            }
        } else {
            // Signed in: becoming active only offers the play button; playback waits for the tap.
            if (active) {
                playButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            } else {
                videoView.pauseVideo()
                updateAdMetrics()
            }
        }
        // The overlay follows the same active state as the video.
        overlayView?.setCarouselPageActive(active)
    }
}
