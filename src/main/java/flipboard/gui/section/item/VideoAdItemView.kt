/*
 * Shows a video ad in a feed or carousel page, in one of two modes: VAST ads (the item has a vast
 * payload) play inline with a footer holding a label, caption and call-to-action button, while
 * plain video ads show a promoted label, title, description and call-to-action text. bind stores
 * the item, derives isVast and applies colors, text and a measurement session. The first onMeasure
 * after a size or item change then parses the VAST data, picks the orientation and video URL, and
 * installs the click listeners; onLayout reads the isVertical and blend values that result. Video
 * state messages drive the footer, progress and poster-fallback visibility. The
 * ElapsedTimeTracker, switched by page visibility, calls onStarted and onElapsed around each
 * visible period, which count ad events and log loop, watch-time and view metrics.
 */
package flipboard.gui.section.item

import flipboard.activities.FlipboardActivity

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import dk.ColorUtils
import util.resolveColor
import extensions.setOptionalText
import ek.PageLifecycle
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.VideoState
import flipboard.gui.FLFlippableVideoView.VideoStateMessage
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.board.AdHelper
import flipboard.io.NetworkAvailable
import flipboard.model.Ad
import flipboard.model.Creative
import flipboard.model.FeedItem
import flipboard.model.MediaFile
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import hi.OpenMeasurementSession
import hi.VastParser
import app.messaging.NoOpConsumer
import app.startup.CrashReporter
import app.startup.ElapsedTimeTracker
import app.startup.VideoIntents
import util.bindToView
import util.findActivity
import res.ColorIds
import res.ColorRes2
import res.DimenRes
import res.DrawableIds
import res.StringIds
import res.ViewIds
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.min

/**
 * The same view serves both ad kinds, so most methods branch on isVast first and then on
 * isVertical and blend.
 */
class VideoAdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : MarginViewGroup(context, attrs, defStyleAttr), CarouselPage, PageLifecycle, ElapsedTimeTracker.ElapsedCallbacks {
    /**
     * Set by bind; onMeasure compares it by identity with measuredItem to decide whether to
     * recompute the video setup.
     */
    var feedItem: FeedItem? = null

    /**
     * Holds the second section argument passed to bind; the first section argument is not read
     * anywhere in this class.
     */
    var section: Section? = null
    /**
     * The ad-event subscription created in onStarted; onElapsed disposes it and sets it back to
     * null.
     */
    private var subscription: Disposable? = null
    private var enabled = false
    private var videoInfo: Ad.VideoInfo? = null
    /**
     * Created by initVerification only when the item's flint ad has vendor verification scripts;
     * it stays null otherwise, and every use here is null-safe.
     */
    private var verificationSession: OpenMeasurementSession? = null
    /**
     * True when the bound item has a non-null vast payload; bind sets it before bindTextContent
     * and initVerification, which both branch on it.
     */
    private var isVast = false
    /**
     * Changed only through setBlend; in blend mode colors come from theme resources, VAST video is
     * never treated as portrait, and landscape VAST is laid out as one centered block.
     */
    private var blend = false
    /**
     * Recomputed in onMeasure from the media file or videoInfo; it drives cropping, the foreground
     * overlay, the size branches and onLayout.
     */
    private var isVertical = false
    /**
     * Null when neither the VAST media file nor the poster image gives a URL; onMeasure then shows
     * the poster fallback, and the video tap listeners are not installed.
     */
    private var videoUrl: String? = null
    /**
     * The item that was bound when the video setup was last recomputed, kept so that a new item
     * forces a recompute even when the size is unchanged.
     */
    private var measuredItem: FeedItem? = null

    private val promotedLabel: FLTextView by bindView(ViewIds.video_ad_promoted_label)
    private val videoFrame: FrameLayout by bindView(ViewIds.video_ad_video_frame)
    private val videoText: LinearLayout by bindView(ViewIds.video_ad_text_container)
    private val playButton: ImageView by bindView(ViewIds.video_ad_play_button)
    private val videoView: FLFlippableVideoView by bindView(ViewIds.video_ad_video_view)
    private val progressBar: ProgressBar by bindView(ViewIds.video_ad_progress_bar)
    private val fallbackImage: FLMediaView by bindView(ViewIds.video_ad_fallback_image)
    val title: FLTextView by bindView(ViewIds.video_ad_title)
    val description: FLTextView by bindView(ViewIds.video_ad_description)
    private val callToActionView: FLTextView by bindView(ViewIds.video_ad_call_to_action)
    private val vastCallToActionButton: TextView by bindView(ViewIds.vast_call_to_action_button)
    private val vastLabel: TextView by bindView(ViewIds.vast_label)
    private val captionTextView: TextView by bindView(ViewIds.vast_caption)
    private val vastFooterLayout: View by bindView(ViewIds.vast_footer)

    private val viewHelper = ElapsedTimeTracker(this)
    /**
     * Five flags shared with trackQuartileProgress and the fullscreen player; the fullscreen
     * result replaces the whole array with the one it returns under "video_fired_imp".
     */
    private var firedQuartiles = booleanArrayOf(false, false, false, false, false)
    /**
     * Reset to 0 in onStarted and incremented for each ad event whose Ad is the same instance as
     * the item's flint ad; onElapsed reports it, sending null in place of 0.
     */
    private val adViewCount = AtomicInteger()
    /**
     * -1 means there is no position to restore. A tap or a CTA press saves a position, and the
     * Prepared state seeks to it only when it is above 0, then clears it.
     */
    private var seekPosition = -1

    /**
     * Attached to the video view in bind; any update reporting 100 percent or more marks the
     * verification session as fully buffered.
     */
    private val bufferingListener = MediaPlayer.OnBufferingUpdateListener { _, percent ->
        if (percent >= 100) {
            verificationSession?.setFullyBuffered(true)
        }
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView() = this

    /**
     * Prefers the URI of the selected VAST media file, then the poster image's video URL; it
     * returns null when both are absent.
     */
    private fun resolveVideoUrl(file: MediaFile?): String? {
        if (file?.uri != null) {
            return file.uri
        }

        return feedItem?.posterImage?.videoURL
    }

    /**
     * With a VAST file: blend forces landscape, otherwise the ad counts as portrait when the file
     * is taller than wide or when the view's height-to-width ratio is within 0.2 of the file's.
     * For example, a 1920x1080 file gives 0.5625, and a 1000x600 view gives 0.6, a gap of 0.0375,
     * so the result is true. Without a file, the result falls back to videoInfo.vertical, which is
     * false when absent.
     */
    private fun isPortrait(file: MediaFile?, width: Int, height: Int): Boolean {
        return if (file != null) {
            if (blend) {
                false
            } else {
                val vastAspect: Float = file.height.toFloat() / file.width.toFloat()
                vastAspect > 1 || abs(height.toFloat() / width.toFloat() - vastAspect) < 0.2f
            }
        } else {
            videoInfo != null && videoInfo?.vertical ?: false
        }
    }

    /**
     * Returns at once for VAST ads. Otherwise it picks the wide or the normal dimension set, gives
     * the call-to-action the description size, and pads the text container.
     */
    private fun applyTextLayout(wide: Boolean, widthMeasureSpec: Int, height: Int) {
        if (isVast) return

        val titleSize: Int
        val descriptionSize: Int
        val padding: Int
        val topBottomPadding: Int
        val res = this.resources

        if (wide) {
            titleSize = res.getDimensionPixelSize(DimenRes.vad_title_size_wide)
            descriptionSize = res.getDimensionPixelSize(DimenRes.vad_description_size_wide)
            padding = res.getDimensionPixelSize(DimenRes.vad_message_padding_wide)
            topBottomPadding = res.getDimensionPixelSize(DimenRes.vad_top_bottom_padding_wide)
        } else {
            titleSize = res.getDimensionPixelSize(DimenRes.vad_title_size)
            descriptionSize = res.getDimensionPixelSize(DimenRes.vad_description_size)
            padding = res.getDimensionPixelSize(DimenRes.vad_message_padding)
            topBottomPadding = res.getDimensionPixelSize(DimenRes.vad_top_bottom_padding)
        }

        title.setTextSizeWithUnit(0, titleSize)
        description.setTextSizeWithUnit(0, descriptionSize)
        callToActionView.setTextSizeWithUnit(0, descriptionSize)

        videoText.setPadding(padding, topBottomPadding, padding, topBottomPadding)

        // The text container is measured here with an unspecified height so that onMeasure can
        // read its natural height right after this call returns.
        measureChildWithMargins(videoText, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED))
    }

    /**
     * Recolors the VAST footer only in blend landscape mode; in any other mode the footer keeps
     * its current colors.
     */
    private fun applyVastColors() {
        if (blend && !isVertical) {
            val textColor = ColorRes2.video_ad_cta_text
            vastCallToActionButton.setTextColor(resolveColor(context, textColor))
            vastCallToActionButton.setBackgroundResource(DrawableIds.video_ad_cta_background)
            vastLabel.setTextColor(resolveColor(context, textColor))
            captionTextView.setTextColor(resolveColor(context, ColorRes2.video_ad_text))
        }
    }

    /**
     * Rerun by onMeasure on each recompute, because the choice between these listeners depends on
     * isVast and videoUrl, which are known only after measuring.
     */
    private fun setClickListeners() {
        if (isVast && videoUrl != null) {
            setOnClickListener {
                val networkHelper = FlipboardManager.instance.networkManager
                if (networkHelper.isConnected) {
                    videoView.pausePlayback()
                    val duration = videoView.duration
                    // Less than 500 left before the end counts as finished. For example, duration
                    // 30000 at position 29700 leaves 300, so seekPosition becomes -1 and no
                    // position is passed on.
                    val skipSavePosition = duration - videoView.currentPosition < 500

                    // A duration of 0 or less means the video is not prepared, so no position is
                    // saved then either.
                    seekPosition = if (duration > 0 && !skipSavePosition) videoView.currentPosition.toInt() else -1

                    VideoIntents.launchAdVideo(
                        findActivity(this) as flipboard.activities.FlipboardActivity,
                        this,
                        feedItem,
                        videoUrl,
                        videoInfo?.metric_values,
                        isVertical,
                        seekPosition,
                        firedQuartiles,
                        section
                    ) { intent ->
                        intent?.extras?.let {
                            // The fullscreen result hands back the updated quartile flags, so
                            // quartiles fired there are not fired again inline.
                            it.getBooleanArray("video_fired_imp")?.let {
                                firedQuartiles = it
                            }
                            // Bundle.getInt gives 0 when the key is missing, and the Prepared
                            // handler ignores 0, so a missing value causes no seek.
                            seekPosition = it.getInt("vast_seek_to")
                        }
                    }

                    // Logs the expand tap together with the VAST tracking events and the
                    // verification session.
                    AdHelper.onTapToExpand(feedItem?.adMetricValues, feedItem?.flintAd, verificationSession, VastParser.getTrackingEvents(feedItem?.vast), false)
                } else {
                    // When offline, only a toast appears; the video is not paused and no player is
                    // opened.
                    Toast.makeText(context, StringIds.network_unavailable_message, Toast.LENGTH_SHORT).show()
                }
            }
            // Each progress report goes to quartile tracking. At 100 the play button is shown
            // again, posted to the main thread because views must be changed on that thread.
            videoView.durationCallback = {
                AdHelper.trackQuartileProgress(feedItem, it, videoInfo?.metric_values, verificationSession, videoView.duration.toFloat(), context, VastParser.getTrackingEvents(feedItem?.vast), firedQuartiles, false, false)
                if (it == 100) {
                    FlipboardManager.instance.runOnMainThread { playButton.visibility = View.VISIBLE }
                }
            }
            // Hides the button and restarts inline playback of the VAST video.
            playButton.setOnClickListener {
                playButton.visibility = View.GONE
                videoView.startPlayback()
            }
        } else {
            // Non-VAST ads: a tap on the video frame opens the fullscreen player when videoInfo
            // exists, and the tap-to-expand log is sent in any case, without a session or tracking
            // events.
            if (videoUrl != null) {
                videoFrame.setOnClickListener {
                    videoInfo?.let {
                        VideoIntents.openFullscreenVideo(context, it, section)
                    }

                    AdHelper.onTapToExpand(feedItem?.adMetricValues, feedItem?.flintAd, null, null, false)
                }
            }
            // Shared by the whole view and the text container: it logs the item's click value and
            // tracking URLs, then opens the item's source URL.
            val onClickListener = View.OnClickListener {
                val clickValue: String?
                val clickTrackingUrls: List<String>?

                clickValue = feedItem?.clickValue
                clickTrackingUrls = feedItem?.clickTrackingUrls
                AdManager.logAdClick(clickValue, clickTrackingUrls, feedItem?.flintAd, false)
                AdManager.openAdUrl(findActivity(this), section, feedItem?.flintAd, feedItem?.sourceURL)
            }

            setOnClickListener(onClickListener)
            videoText.setOnClickListener(onClickListener)
        }
    }

    private fun bindTextContent() {
        feedItem?.let { item ->
            if (isVast) {
                // VAST video plays once without looping, so reaching the end leads to the Stopped
                // state and the progress report of 100, which bring back the footer and play
                // button.
                videoView.setLooping(false)

                vastLabel.setOptionalText(item.reason?.text)
                captionTextView.setOptionalText(item.caption)
                vastCallToActionButton.setOptionalText(item.cta_text ?: item.callToActionText)

                // Saves the current position (-1 while the duration is unknown) so that playback
                // resumes there on the next Prepared state, then logs and opens the URLs taken
                // from the VAST data rather than the item's own ones.
                vastCallToActionButton.setOnClickListener {
                    val vastCtaItem = feedItem
                    seekPosition = if (videoView.duration <= 0) -1 else videoView.currentPosition.toInt()
                    val clickValue = vastCtaItem?.clickValue
                    val clickTrackingUrls = VastParser.getClickTrackingUrls(vastCtaItem?.vast)
                    AdManager.logAdClick(clickValue, clickTrackingUrls, vastCtaItem?.flintAd, false)
                    AdManager.openAdUrl(
                        findActivity(this),
                        section,
                        vastCtaItem?.flintAd,
                        VastParser.getClickThroughUrl(vastCtaItem?.vast)
                    )
                }
            } else {
                title.text = item.title
                description.text = item.description

                // The item's cta_text wins over callToActionText when both are set.
                callToActionView.setOptionalText(item.cta_text ?: item.callToActionText)
            }
        }
    }

    /**
     * Used when there is no video URL or after a playback error: it loads the medium poster image
     * into the fallback view and hides the video and the progress bar.
     */
    private fun showPosterFallbackState() {
        ImageLoader.createRequestFactory(context).fromUrl(feedItem?.posterImage?.mediumURL).intoMediaView(fallbackImage)
        fallbackImage.visibility = View.VISIBLE
        videoView.visibility = View.GONE
        progressBar.visibility = View.GONE
        if (isVast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
    }

    /**
     * Shares the footer and play-button split with showPosterFallbackState, but leaves the video
     * view visible; any playing, paused or stopped state also ends the progress spinner.
     */
    private fun updateFooterVisibility() {
        if (isVast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
        progressBar.visibility = View.GONE
    }

    /**
     * Runs from onFinishInflate (before any item is bound, so the defaults apply), from bind and
     * from setBlend. Blend landscape uses theme colors; any other case uses the item's own colors
     * when it has them.
     */
    private fun applyColors() {
        val textColor: Int
        val bgColor: Int

        if (blend && !isVertical) {
            textColor = resolveColor(context, ColorRes2.video_ad_text)
            bgColor = resolveColor(context, ColorRes2.video_ad_background)
            title.typeface = FlipboardManager.instance.boldTypeface
        } else {
            textColor =
                if (feedItem?.textColor != null) ColorUtils.parseColor(feedItem?.textColor!!) else resolveColor(context, ColorRes2.video_ad_text)
            bgColor = if (feedItem?.backgroundColor != null) ColorUtils.parseColor(feedItem?.backgroundColor!!) else -0x1000000
            title.typeface = FlipboardManager.instance.boldSerifTypeface
        }

        title.setTextColor(textColor)
        description.setTextColor(textColor)
        callToActionView.setTextColor(textColor)
        promotedLabel.setTextColor(textColor)

        videoFrame.setBackgroundColor(bgColor)
        videoView.setBackgroundColor(bgColor)
        setBackgroundColor(bgColor)
    }

    /**
     * VAST sessions are attached to the video view, while other ad sessions are attached to this
     * whole view; items with no scripts keep whatever session was there before.
     */
    fun initVerification() {
        getItem()?.flintAd?.vendor_verification_scripts?.let {
            verificationSession =
                OpenMeasurementSession.create(if (isVast) videoView else this@VideoAdItemView, context, it)
        }
    }

    fun isSkippable(position: Int) = false

    /**
     * Turns the elapsed-time tracker on or off with the page and reports back the same visibility
     * it was given.
     */
    override fun onPageVisibilityChanged(visible: Boolean): Boolean {
        viewHelper.setActive(visible)

        if (enabled != visible) {
            enabled = visible
        }

        return visible
    }

    override fun onElapsed(elapsed: Long) {
        // Loops are logged as loopCount + 1 and the counter is then reset, so each visible period
        // reports only its own loops.
        val hasLoops = videoInfo?.metric_values?.loops != null
        if (hasLoops && videoView.visibility == View.VISIBLE) {
            AdManager.logAdMetricDuration(videoInfo?.metric_values?.loops, (videoView.loopCount + 1).toLong(), getItem()?.flintAd, false, null, false)
            videoView.resetLoopCount()
        }
        if (isVast) {
            videoInfo?.metric_values?.playback_duration?.let { playbackDuration ->
                val watchTime = videoView.totalWatchedTime
                // VAST watch time is logged only when it is more than 1.
                if (watchTime > 1) {
                    AdManager.logAdMetricDuration(playbackDuration, watchTime, getItem()?.flintAd, false, null, false)
                }
            }
        }
        // The view metric carries the elapsed time and the count from adViewCount, with null in
        // place of a zero count.
        feedItem?.adMetricValues?.viewed?.let {
            val count = adViewCount.get()
            AdManager.logAdMetricWithValue(it, elapsed, null, if (count == 0) null else count, false)
        }
        subscription?.dispose()
        subscription = null
        // Non-VAST ads end their session here and start a fresh one for the next visible period;
        // VAST sessions are ended in onDetachedFromWindow instead.
        if (!isVast) {
            verificationSession?.finish()
            initVerification()
        }
    }

    override fun bind(section: Section?, sect: Section, item: FeedItem) {
        this.section = sect
        feedItem = item
        videoInfo = item.videoInfo
        isVast = item.vast != null
        applyColors()
        if (isVast) {
            // INVISIBLE rather than GONE, so the footer keeps its space in measure and layout
            // until a playback state makes it visible.
            vastFooterLayout.visibility = View.INVISIBLE
        } else {
            promotedLabel.visibility = View.VISIBLE
            // The item's reason text replaces the default promoted label text when it is present.
            val text = item.reason?.text
            if (text != null) {
                promotedLabel.text = text
            } else {
                promotedLabel.setText(context.getString(StringIds.promoted_label_text))
            }
        }
        bindTextContent()

        initVerification()
        videoView.setOnBufferingUpdateListener(bufferingListener)
        // Tags the view with its item so code holding only the view can find the bound item.
        tag = item
    }

    fun isFullscreen() = false

    /**
     * Impressions for non-VAST ads are recorded when the tracker starts; this method records none
     * for VAST ads.
     */
    override fun onStarted() {
        verificationSession?.start()
        if (!isVast) {
            verificationSession?.recordImpression()
        }
        adViewCount.set(0)
        subscription = AdManager.adEvents.doOnNext(object : Consumer<Ad> {
            override fun accept(ad: Ad) {
                // Compares by identity, so only events that carry this exact Ad instance are
                // counted.
                if (ad === feedItem?.flintAd) {
                    adViewCount.incrementAndGet()
                }
            }
        }).subscribe()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // videoUrl is set only in onMeasure, so this subscribes only when an earlier measure pass
        // has already resolved a URL; each NetworkAvailable event restarts playback.
        if (videoUrl != null) {
            val network = FlipboardManager.instance.networkManager.networkStateChanges().filter { it is NetworkAvailable }
            network.bindToView(this).subscribe { videoView.startPlayback() }
        }
    }

    override fun onDetachedFromWindow() {
        if (isVast) {
            verificationSession?.finish()
        }
        super.onDetachedFromWindow()
    }

    /**
     * Colors are applied here before any item is bound so that the inflated view starts with the
     * default colors.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        applyColors()

        callToActionView.setPaintFlags(callToActionView.paintFlags or Paint.UNDERLINE_TEXT_FLAG)
        videoView.videoStateObservable.doOnNext(object : Consumer<VideoStateMessage> {
            override fun accept(videoStateMessage: VideoStateMessage) {
                when (videoStateMessage.videoState) {
                    VideoState.Playing -> {
                        // Playing, Paused and Stopped all reset the footer and play button and
                        // hide the spinner.
                        updateFooterVisibility()
                    }
                    VideoState.Paused -> {
                        updateFooterVisibility()
                    }
                    VideoState.Preparing -> {
                        progressBar.visibility = View.VISIBLE
                    }
                    VideoState.Prepared -> {
                        // Restore the position saved before the fullscreen player was opened
                        if (seekPosition > 0) {
                            videoView.seekToPosition(seekPosition.toLong())
                            seekPosition = -1
                        }
                    }
                    VideoState.Stopped -> {
                        updateFooterVisibility()
                    }
                    VideoState.Error -> {
                        // The error is reported in every case, but the poster fallback appears
                        // only when the item has a poster image.
                        CrashReporter.reportThrowable(IllegalStateException("Error playing video"))
                        feedItem?.let {
                            if (it.posterImage != null) {
                                showPosterFallbackState()
                            }
                        }
                    }
                    else -> Unit
                }
            }
        }).subscribe(NoOpConsumer())
    }

    /**
     * Offsets come from the heights that layoutFromTop returns, so children are stacked in call
     * order.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val helper = MarginViewGroup
        val w = right - left
        val px = paddingLeft
        val pxR = w - paddingRight
        val h = bottom - top
        if (isVast) {
            if (isVertical) {
                // Vertical VAST: the footer sits on the bottom padding edge and the video frame
                // starts at the top across the full width.
                helper.layoutFromBottom(vastFooterLayout, h - paddingBottom, px, pxR, Gravity.CENTER_VERTICAL)
                helper.layoutFromTop(videoFrame, 0, 0, w, Gravity.CENTER)
            } else {
                if (blend) {
                    val px2: Int = resources.getDimensionPixelSize(DimenRes.vad_sandwich_item_padding)
                    val py2: Int = resources.getDimensionPixelSize(DimenRes.vad_sandwich_item_padding_top_bottom)
                    // Padding is changed during layout, so it affects the next measure pass rather
                    // than the children placed in this one.
                    setPadding(px2, py2, px2, py2)
                    vastFooterLayout.setPadding(0, px2, 0, 0)

                    val adHeight = videoFrame.measuredHeight
                    val captionHeightPlusPadding = vastFooterLayout.measuredHeight
                    // Center label, video and footer as one block
                    val currentTop = (h - (adHeight + captionHeightPlusPadding + if (promotedLabel.visibility != GONE) promotedLabel.measuredHeight else 0)) / 2
                    val labelH = helper.layoutFromTop(promotedLabel, currentTop, 0, w, Gravity.CENTER_VERTICAL)
                    val adH = helper.layoutFromTop(videoFrame, currentTop + labelH, 0, w, Gravity.CENTER)

                    helper.layoutFromTop(vastFooterLayout, currentTop + adH + labelH, 0, w, Gravity.CENTER)
                } else {
                    val baseContainerHeight = (h - (videoView.measuredHeight + vastFooterLayout.measuredHeight)) / 2
                    helper.layoutFromTop(videoFrame, baseContainerHeight, 0, w, Gravity.CENTER)
                    // The footer moves up by half the gap between the measured and the scaled
                    // video height so it sits under the visible picture; measured 600 and scaled
                    // 500 give 50.
                    val diff = (videoView.measuredHeight - videoView.scaledHeight) / 2
                    helper.layoutFromTop(vastFooterLayout, baseContainerHeight + videoView.measuredHeight - diff, 0, w, Gravity.CENTER)
                }
            }
        } else {
            // The label must be laid out first: the landscape branch below places the video frame
            // at promotedLabel.bottom.
            helper.layoutFromTop(promotedLabel, 0, px, pxR, 0)
            if (isVertical) {
                // Vertical non-VAST: the text overlays the video above a bottom inset, and the
                // video frame fills from the top.
                helper.layoutFromBottom(videoText, h - resources.getDimensionPixelSize(DimenRes.vad_vertical_item_overlay_padding), px, pxR, Gravity.CENTER_VERTICAL)
                helper.layoutFromTop(videoFrame, 0, 0, w, Gravity.CENTER)
            } else {
                // Landscape non-VAST: the text goes below the label and the video, using their
                // heights plus margins.
                val videoTop = helper.measuredHeightWithMargins(promotedLabel) + helper.measuredHeightWithMargins(videoFrame)
                helper.layoutFromTop(videoText, videoTop, px, pxR, Gravity.CENTER_VERTICAL)
                helper.layoutFromTop(videoFrame, promotedLabel.bottom, 0, w, Gravity.CENTER)
            }
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The VAST data is parsed again on every pass; only the first creative is used, and its
        // media file decides the aspect ratio and the URL.
        val creatives = VastParser.parse(feedItem?.vast)?.ad?.creatives
        val creative: Creative? = if (creatives != null) creatives.firstOrNull() else null
        val file: MediaFile? = VastParser.selectMediaFile(creative?.linear?.mediaFiles)
        // Orientation, URL, crop mode and click listeners are recomputed only when the size
        // differs from the last measured size or the item changed, not on every measure pass.
        if (width != measuredWidth || height != measuredHeight || feedItem !== measuredItem) {
            measuredItem = feedItem
            isVertical = isPortrait(file, width, height)

            videoUrl = resolveVideoUrl(file)

            // VAST video is cropped when vertical, while non-VAST video is cropped when landscape.
            videoView.setCropToFit(if (isVast) isVertical else !isVertical)
            if (isVertical) {
                videoView.foreground = ContextCompat.getDrawable(context, ColorIds.video_ad_vertical_foreground)
            } else {
                videoView.foreground = null
            }

            if (videoUrl != null) {
                videoView.videoUrl = videoUrl
            } else {
                CrashReporter.reportThrowable(IllegalStateException("Promoted video null while showing"))
                showPosterFallbackState()
            }
            setClickListeners()
            applyVastColors()
        }
        // The label and footer are measured first because their heights are subtracted from the
        // space left for the video.
        measureChildWithMargins(promotedLabel, widthMeasureSpec, heightMeasureSpec)
        measureChildWithMargins(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)

        // h is the height left after the footer; below it also loses the label when the label is
        // shown.
        var h = height - vastFooterLayout.measuredHeight
        if (isVast) {
            // For VAST ads the label shows the item title only if the remaining height times 1.6
            // exceeds the full height. For example, height 1000, footer 200 and label 50 give
            // (800-50)*1.6 = 1200, so it is shown.
            val show = (h - promotedLabel.measuredHeight) * 1.6 > height && feedItem?.title != null
            if (!show) {
                promotedLabel.visibility = View.GONE
            } else {
                promotedLabel.visibility = View.VISIBLE
                promotedLabel.text = feedItem?.title
            }
        }

        if (promotedLabel.visibility != View.GONE) {
            h -= promotedLabel.measuredHeight
        }

        val boundedBase = h * 0.8
        val boundedHeight = boundedBase.toInt()

        val wPreMeasureSpec: Int
        val hPreMeasureSpec: Int

        var wide = false

        if (isVertical) {
            wPreMeasureSpec = width
            hPreMeasureSpec = height
        } else if (blend) {
            wPreMeasureSpec = width
            hPreMeasureSpec = h
        } else if (!isVast) {
            // Square video, capped at 80% of the available height
            wide = width > boundedHeight
            // For example, width 1080 and h 1000 give a bound of 800, so wide is true and the
            // video is 800x800; with width 700 it would be 700x700.
            hPreMeasureSpec = if (wide) boundedHeight else width
            wPreMeasureSpec = hPreMeasureSpec
        } else {
            // Landscape VAST keeps the file's aspect ratio, capped at h: a 1920x1080 file at width
            // 1080 gives 607, and with h 800 the result stays 607. Without a file the ratio is 1.
            val aspectRatio = if (file == null) 1f else file.width.toFloat() / file.height.toFloat()
            val vastHeight = min((width / aspectRatio).toInt(), h)
            wPreMeasureSpec = width
            hPreMeasureSpec = vastHeight
        }

        // Measures the text at the size chosen by wide so that its height can be checked just
        // below.
        applyTextLayout(wide, widthMeasureSpec, h)

        val wMeasureSpec = MeasureSpec.makeMeasureSpec(wPreMeasureSpec, MeasureSpec.EXACTLY)
        val hMeasureSpec =
            if (!isVertical && height <= (hPreMeasureSpec + videoText.measuredHeight + promotedLabel.measuredHeight)) {
                applyTextLayout(true, widthMeasureSpec, h)
                MeasureSpec.makeMeasureSpec(h - videoText.measuredHeight - vastFooterLayout.measuredHeight, MeasureSpec.EXACTLY)
            } else {
                MeasureSpec.makeMeasureSpec(hPreMeasureSpec, MeasureSpec.EXACTLY)
            }

        measureChildWithMargins(videoFrame, wMeasureSpec, hMeasureSpec)
        // The view always takes the full size from the specs, whatever the measure mode.
        setMeasuredDimension(width, height)
    }

    /**
     * Colors update at once; blend is also read by isPortrait, applyVastColors and onLayout on
     * later passes.
     */
    fun setBlend(blend: Boolean) {
        this.blend = blend
        applyColors()
    }
}
