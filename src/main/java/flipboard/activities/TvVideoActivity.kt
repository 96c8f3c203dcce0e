/*
 * Plays one video with a custom control overlay, an optional preroll ad and, when an origin
 * section resolves, a related-videos list below the player. onCreate reads the intent extras into
 * fields, builds the VideoComponent, wires the control, touch and orientation listeners, and calls
 * startPlayback. startPlayback loads the video and asks PrerollVideoAdManager for an ad; until
 * applyPrerollInfo runs, prerollPending stops onResume from starting playback. The controller's
 * play and pause entries switch the orientation and the layout instead of the player, using
 * rotateClick, landscapeMode and portraitMode, which the orientation listener and
 * onConfigurationChanged read and clear. A new intent reuses the activity: the old item's usage is
 * reported before its fields are replaced and playback restarts.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ui.PlayerView
import dk.ColorUtils
import extensions.getScreenLayoutSize
import flipboard.gui.FLBusyView
import flipboard.gui.TvPlayerControlView
import flipboard.gui.VideoComponent
import flipboard.gui.bindActivityView
import flipboard.gui.section.SectionProgressEvent
import flipboard.gui.section.SectionState
import flipboard.history.ViewHistoryHelper
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.PrerollInfo
import flipboard.service.PrerollVideoAdManager
import flipboard.service.Section
import flipboard.service.FeedItemHelper
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLogger
import app.startup.VideoIntents
import res.R
import app.messaging.NoOpObserver
import usage.UsageTracker
import kotlin.math.absoluteValue

class TvVideoActivity: BaseActivity() {
    private val logger = FlipLogger.createLogger("tv_video_activity"
    )

    private val loadingView: FLBusyView by bindActivityView(R.id.loading_view)

    private val playerView: PlayerView by bindActivityView(R.id.player_view)

    private val playerControlView: TvPlayerControlView by bindActivityView(R.id.player_control_view)

    private val titleViewFullscreen: TextView by bindActivityView(R.id.video_title_fullscreen)

    private val backButton: View by bindActivityView(R.id.back_button)

    private val backTitleGroup: Group by bindActivityView(R.id.back_title_group)

    private val feedContainer: ViewGroup by bindActivityView(R.id.list_container)

    /**
     * Set by readIntentExtras; requireNotNull there throws if the intent carries no video URL.
     */
    private lateinit var videoUrl: String
    private var videoMimeType: String? = null
    private var originSection: Section? = null
    private var moreVideosSection: Section? = null
    private var currentSection: Section? = null
    private var feedItem: FeedItem? = null

    private lateinit var navFrom: String
    private lateinit var videoComponent: VideoComponent
    /**
     * Last percentage seen by onProgress, used to drop repeated reports; reset to 0 for each new
     * video.
     */
    private var playbackProgress = 0f
    /**
     * Milestone flags passed to UsageTracker.logMilestones; their last true index goes into
     * logPlayTime, or -1 if none is set.
     */
    private var milestonesReached = BooleanArray(5)
    /**
     * Set when progress reaches exactly 100 and cleared when the player asks to keep the screen
     * on; while set, getCurrentPosition reports the duration.
     */
    private var isPlayingPreroll = false
    /**
     * True once playNext or playPrevious opened an item; sent with logPlayTime and cleared in
     * onNewIntent.
     */
    private var startedFromControls = false
    private var startMethod: String? = null

    private var sectionView: RelatedVideosView? = null

    /**
     * True while a preroll lookup is outstanding; onResume then skips play and applyPrerollInfo
     * starts playback instead.
     */
    private var prerollPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        if (logger.isEnabled) {
            Log.d(if (logger === FlipLogger.main) FlipLogger.appTag else FlipLogger.appTag + ": " + logger.name, "TvVideoActivity onCreate")
        }
        super.onCreate(savedInstanceState)
        interceptTouches = false
        setBottomSheetEnabled(true)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Without an intent, onCreate returns before the content view and the player are created.
        val intent = intent ?: return

        setContentView(R.layout.video_activity_tv)

        // Must exist before updateLayout, since shouldUseLandscapeLayout reads
        // videoComponent.progress.
        videoComponent = VideoComponent(playerView, loadingView, showMediaController = false, controlView = playerControlView)
        updateLayout()

        // Must run before the related list and startPlayback, which use originSection, feedItem
        // and videoUrl.
        readIntentExtras(intent)

        loadingView.indeterminateDrawable.setColorFilter(ColorUtils.fromInt(Color.WHITE))

        playerControlView.mediaPlayerController = mediaControlListener

        // The related list is only built when the origin section resolves; moreVideosSection may
        // still be null.
        originSection?.let { section ->
            val sectionView = RelatedVideosView(this, section, moreVideosSection, "media_player", feedItem)
            sectionView.subscribe()
            feedContainer.addView(sectionView.recyclerView)
            this.sectionView = sectionView
        }
        backButton.setOnClickListener {
            onBackClicked(it)
        }
        playerView.setOnTouchListener { v, event ->
            onPlayerTouched(v, event)
        }
        // The back button and title are shown only while the controls are visible.
        playerControlView.showHideCallback = {
            backTitleGroup.visibility = if (it) View.VISIBLE else View.GONE
        }
        // Once the device physically reaches a forced orientation, hand rotation back to the user
        val orientationListener = object : OrientationEventListener(this) {
            // Ignored when auto-rotate is off or rotation is already user-controlled. Example:
            // play() sets portraitMode and forces SENSOR_LANDSCAPE; a reading of 88 is within 5 of
            // 90, so portraitMode is cleared; the next reading near 90 or 270 finds both flags
            // false and restores SCREEN_ORIENTATION_USER.
            override fun onOrientationChanged(orientation: Int) {
                val isLocked = Settings.System.getInt(this@TvVideoActivity.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) != 1
                if (isLocked || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER) {
                    return
                }
                when {
                    (orientation - 90).absoluteValue < 5 || (orientation - 270).absoluteValue < 5 -> {
                        if (portraitMode) {
                            portraitMode = false
                        } else if (!landscapeMode) {
                            this@TvVideoActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                        }
                    }
                    orientation.absoluteValue < 5 || (orientation - 180).absoluteValue < 5 -> {
                        if (landscapeMode) {
                            landscapeMode = false
                        } else if (!portraitMode) {
                            this@TvVideoActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                        }
                    }
                    else -> {}
                }
            }
        }
        // Disabled again in onDestroy through the field below.
        orientationListener.enable()
        this.orientationListener = orientationListener

        startPlayback()
    }

    /**
     * Rotation starts unrestricted; only the controller's play and pause force sensor
     * orientations.
     */
    override fun applyOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    /**
     * One-shot flags: landscapeMode is set together with a SENSOR_PORTRAIT request and
     * portraitMode with SENSOR_LANDSCAPE; the orientation listener clears each one on the first
     * matching reading.
     */
    private var landscapeMode = false
    private var portraitMode = false

    /**
     * Starts at 0, Configuration.ORIENTATION_UNDEFINED, so the first real orientation change
     * always relayouts.
     */
    private var lastOrientation: Int = 0
    /**
     * Set by play(), cleared by pause() and by every orientation change; on compact screens it
     * selects the landscape layout while progress is partial.
     */
    private var rotateClick = false
    private var orientationListener: OrientationEventListener? = null

    private val mediaControlListener = object : TvPlayerControlView.PlayerController {

        // Reports whether the landscape layout is in use, not whether the player is running.
        override fun isPlaying(): Boolean {
            return shouldUseLandscapeLayout()
        }

        // Partial progress on a compact screen only relayouts, and with rotateClick now true that
        // picks the landscape layout; partial progress on a larger screen forces sensor portrait;
        // otherwise sensor landscape is forced.
        override fun play() {
            rotateClick = true
            if (hasPartialVisibilityInstance()) {
                if (isCompactDeviceInstance()) {
                    updateLayout()
                } else {
                    landscapeMode = true
                    portraitMode = false
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            } else {
                landscapeMode = false
                portraitMode = true
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }

        // Larger screens force sensor portrait; on a compact screen with partial progress the
        // relayout sees rotateClick false and picks the portrait layout; otherwise only
        // rotateClick changes.
        override fun pause() {
            rotateClick = false
            if (!isCompactDeviceInstance()) {
                landscapeMode = true
                portraitMode = false
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            } else if (hasPartialVisibilityInstance()) {
                updateLayout()
            }
        }

        override fun hasPlaylist(): Boolean {
            return (feedItem ?: return false).isVideo && (currentSection ?: return false) != null
        }

        // Only true when the previous "video" item in the current section has a video URL.
        override fun hasPrevious(): Boolean {
            val section = currentSection ?: return false
            return (section.getPrevItem(feedItem ?: return false, "video") ?: return false).videoUrl != null
        }

        // While isPlayingPreroll is set, position equals duration.
        override fun getCurrentPosition(): Long {
            return if (isPlayingPreroll) {
                videoComponent.duration
            } else {
                videoComponent.position
            }
        }

        override fun getDuration(): Long {
            return videoComponent.duration
        }

        // Does nothing if there is no next item; otherwise reopens this screen for it with both
        // section ids and the method name.
        override fun playNext(method: UsageEvent.PlaybackStartMethodData) {
            val section = currentSection ?: return
            val item = feedItem ?: return
            startedFromControls = true

            section.getNextItem(item, "video")?.let {
                VideoIntents.openVideo(this@TvVideoActivity, originSection?.remoteId, moreVideosSection?.remoteId, it.idString, it, it.videoUrl, "media_player", true, true, method.name)
            }
        }

        override fun getNextItem(): FeedItem? {
            return currentSection?.getNextItem(feedItem ?: return null, "video")
        }

        override fun hasNext(): Boolean {
            return (currentSection ?: return false).getNextItem(feedItem ?: return false, "video")?.videoUrl != null
        }

        override fun playPrevious(method: UsageEvent.PlaybackStartMethodData) {
            val item = feedItem ?: return
            val section = currentSection ?: return
            startedFromControls = true

            section.getPrevItem(item, "video")?.let {
                VideoIntents.openVideo(this@TvVideoActivity, originSection?.remoteId, moreVideosSection?.remoteId, it.idString, it, it.videoUrl, "media_player", true, true, method.name)
            }
        }
    }

    override fun getScreenName(): String {
        return "video"
    }

    /**
     * The video is loaded first; a preroll is only requested with an origin section and a feed
     * item that allows prerolls, and only the first result of the request is applied.
     */
    private fun startPlayback() {
        videoComponent.load(videoUrl, videoMimeType, playbackListener)
        PrerollVideoAdManager.onVideoChanged()
        val originSection = originSection
        val feedItem = feedItem
        if (originSection != null && feedItem != null && feedItem.adPreRollOk) {
            prerollPending = true
            PrerollVideoAdManager.subscribeToAppEvents()
            PrerollVideoAdManager.tryToLoadAd(originSection, feedItem).firstOrError().doOnSuccess {
                applyPrerollInfo(it)
            }.subscribe(NoOpObserver())
        } else {
            // No lookup is pending here, so applyPrerollInfo only stores the reason and onResume
            // starts playback.
            applyPrerollInfo(PrerollInfo(reason = UsageEvent.PrerollReason.invalid_feed_item))
        }
    }

    override fun finish() {
        if (logger.isEnabled) {
            Log.d(if (logger === FlipLogger.main) FlipLogger.appTag else FlipLogger.appTag + ": " + logger.name, "TvVideoActivity finish")
        }
        super.finish()
        // Runs after super.finish, using the time gathered up to now.
        reportSectionTime()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // updateLayout runs before rotateClick is cleared, so the new layout still sees the value
        // set by the last play().
        if (lastOrientation != newConfig.orientation) {
            updateLayout()
            rotateClick = false
            lastOrientation = newConfig.orientation
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        if (logger.isEnabled) {
            Log.d(if (logger === FlipLogger.main) FlipLogger.appTag else FlipLogger.appTag + ": " + logger.name, "TvVideoActivity onDestroy")
        }
        // Listener, player and related-list subscription are released here, then the item's close
        // is logged.
        super.onDestroy()
        orientationListener?.disable()
        videoComponent.release()
        sectionView?.unsubscribe()
        reportItemViewed()
    }

    override fun onNewIntent(intent: Intent) {
        if (logger.isEnabled) {
            Log.d(if (logger === FlipLogger.main) FlipLogger.appTag else FlipLogger.appTag + ": " + logger.name, "TvVideoActivity onNewIntent")
        }
        // super receives the old intent; setIntent then installs the new one, which
        // readIntentExtras reads below.
        super.onNewIntent(getIntent())
        setIntent(intent)
        videoComponent.release()
        isPlayingPreroll = false
        videoComponent.reset()
        playbackProgress = 0f
        milestonesReached = BooleanArray(5)
        startedFromControls = false

        // Both reports run before readIntentExtras, so they describe the previous item and
        // section.
        reportItemViewed()
        reportSectionTime()
        // Time for the new item starts from zero.
        activeTime = 0
        readIntentExtras(getIntent())
        startPlayback()

        // Moves the related list to the item that is now playing.
        sectionView?.showItem(feedItem)
    }

    override fun onPause() {
        if (logger.isEnabled) {
            Log.d(if (logger === FlipLogger.main) FlipLogger.appTag else FlipLogger.appTag + ": " + logger.name, "TvVideoActivity onPause")
        }
        super.onPause()
        videoComponent.pause()
        playerControlView.hide()
    }

    override fun onResume() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (logger.isEnabled) {
            Log.d(if (logger === FlipLogger.main) FlipLogger.appTag else FlipLogger.appTag + ": " + logger.name, "TvVideoActivity onResume")
        }
        super.onResume()
        // Playback waits for applyPrerollInfo while an ad lookup is outstanding.
        if (!prerollPending) {
            videoComponent.play()
        }
    }

    /**
     * Swaps the constraint set on the main container; the landscape set puts the fullscreen title
     * in the back/title group, the portrait set only the back button.
     */
    private fun updateLayout() {
        val container = findViewById<ConstraintLayout>(R.id.tv_video_main)
        if (shouldUseLandscapeLayout()) {
            val constraintSet = ConstraintSet()
            constraintSet.load(this, R.layout.video_activity_container_landscape)
            constraintSet.applyTo(container)
            backTitleGroup.referencedIds = intArrayOf(R.id.video_title_fullscreen, R.id.back_button)
        } else {
            val constraintSet = ConstraintSet()
            constraintSet.load(this, R.layout.video_activity_tv)
            constraintSet.applyTo(container)
            backTitleGroup.referencedIds = intArrayOf(R.id.back_button)
        }
    }

    /**
     * Sections are resolved by remote id through the current user; currentSection prefers the
     * more-videos section, and the feed item is looked up there first, then in the origin section,
     * before being unwrapped.
     */
    private fun readIntentExtras(intent: Intent) {
        videoUrl = requireNotNull(intent.getStringExtra(IntentFactory.EXTRA_VIDEO_URL))
        videoMimeType = intent.getStringExtra(IntentFactory.EXTRA_VIDEO_MIME_TYPE)
        originSection = intent.getStringExtra(IntentFactory.EXTRA_ORIGIN_SECTION_REMOTE_ID)
                ?.let { FlipboardManager.instance.currentUser.findSection(it) }
        moreVideosSection = intent.getStringExtra(IntentFactory.EXTRA_MORE_VIDEOS_SECTION_REMOTE_ID)
                ?.let {
                    FlipboardManager.instance.currentUser.findSection(it)
                }
        currentSection = moreVideosSection ?: originSection
        val feedItemRemoteId = intent.getStringExtra(IntentFactory.EXTRA_FEED_ITEM_REMOTE_ID)
        feedItem = (moreVideosSection?.findItemByIdOrDefault(feedItemRemoteId) ?: originSection?.findItemByIdOrDefault(feedItemRemoteId))
        feedItem = FeedItemHelper.unwrapActivityItem(feedItem)
        navFrom = intent.getStringExtra(IntentFactory.EXTRA_NAV_FROM) ?: "unknown"
        startMethod = intent.getStringExtra(IntentFactory.EXTRA_START_METHOD)
        // Opening, view history and the title are only recorded when a feed item was found.
        feedItem?.let { item ->
            UsageTracker.logItemOpened(item, originSection, navFrom, null, null)
            ViewHistoryHelper.createAndInsertViewHistoryItem(item)
            titleViewFullscreen.text = item.strippedTitle
        }
    }

    /**
     * Example: a large-screen tablet always gets the landscape layout; a normal-size phone only
     * when progress is partial and rotateClick is set.
     */
    private fun shouldUseLandscapeLayout(): Boolean {
        return !isCompactDeviceInstance() || hasPartialVisibilityInstance() && rotateClick
    }

    private fun isCompactDeviceInstance(): Boolean {
        val currentScreenLayoutSize = getScreenLayoutSize(this)
        // Small and normal screens count as compact; large and extra-large do not.
        return currentScreenLayoutSize == Configuration.SCREENLAYOUT_SIZE_SMALL || currentScreenLayoutSize == Configuration.SCREENLAYOUT_SIZE_NORMAL
    }

    private fun hasPartialVisibilityInstance(): Boolean {
        // False at 0 and at 1, so before playback starts and after it ends.
        return videoComponent.progress > 0f && videoComponent.progress < 1f
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    /**
     * Controls toggle on ACTION_DOWN; returning true consumes every touch on the player.
     */
    private fun onPlayerTouched(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (playerControlView.isVisible()) {
                playerControlView.hide()
            } else {
                playerControlView.show()
            }
        }
        return true
    }

    private fun reportSectionTime() {
        val section = originSection ?: return
        // Example: activeTime 30000 ms and a resume 5000 ms ago give 35000 ms; a resumeTime of 0
        // means only activeTime counts.
        val time = if (resumeTime > 0) activeTime + (System.currentTimeMillis() - resumeTime)
        else activeTime
        SectionState.eventBus.post(SectionProgressEvent(section.remoteId, time))
    }

    private fun reportItemViewed() {
        feedItem?.let { item ->
            val time = if (resumeTime > 0) activeTime + (System.currentTimeMillis() - resumeTime)
            else activeTime
            if (logger.isEnabled) {
                Log.d(if (logger === FlipLogger.main) FlipLogger.appTag else FlipLogger.appTag + ": " + logger.name, "VideoActivity item viewed time spent: $time ")
            }
            UsageTracker.logItemClosed(item, originSection, false, 1, 1, activeTime, navFrom, null)
        }
    }

    /**
     * If the lookup finishes while the activity is paused, prerollPending is still cleared, so the
     * next onResume starts playback.
     */
    private fun applyPrerollInfo(prerollInfo: PrerollInfo) {
        videoComponent.adTagUri = prerollInfo.adTagUri
        videoComponent.prerollReason = prerollInfo.reason
        if (prerollPending) {
            if (isActivityResumed) {
                videoComponent.play()
            }
            prerollPending = false
        }
    }

    private val playbackListener = object : VideoComponent.VideoComponentListener {
        override fun onVideoReady() {
        }

        override fun onAdEvent(event: AdEvent, waitingForAppEvents: Boolean) {
            PrerollVideoAdManager.onAdEvent(event, waitingForAppEvents)
        }

        // Repeated percentages return early. x truncates the percentage, 42.7 becoming 42; exactly
        // 100 sets isPlayingPreroll and shows the controls.
        override fun onProgress(percentage: Float, durationMs: Long) {
            if (playbackProgress == percentage) {
                return
            }
            playbackProgress = percentage
            val x = percentage.toInt()
            if (percentage == 100f) {
                isPlayingPreroll = true
                playerControlView.show()
            }
            feedItem?.let { item ->
                UsageTracker.logMilestones(item, originSection, x, milestonesReached, navFrom)
            }
        }

        override fun onPlaybackStopped(playDuration: Long, droppedFrames: Int) {
            if (logger.isEnabled) {
                Log.d(if (logger === FlipLogger.main) FlipLogger.appTag else FlipLogger.appTag + ": " + logger.name, "Video total play time $playDuration ms")
            }
            feedItem?.let { item ->
                UsageTracker.logPlayTime(item, originSection, playDuration, milestonesReached.lastIndexOf(true), droppedFrames, startMethod, startedFromControls, videoComponent.isMuted(), navFrom, videoComponent.isAutoPlay)
            }
        }

        override fun onKeepScreenOn(keepScreenOn: Boolean) {
            // A keep-screen-on request also ends the isPlayingPreroll state and refreshes the
            // controls' hide timeout.
            if (keepScreenOn) {
                isPlayingPreroll = false
                playerControlView.updateTimeout()
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    /**
     * Builds the intent that readIntentExtras parses; the section and item ids and the start
     * method are only added when non-null, while the mime type is always put.
     */
    companion object IntentFactory {
        fun createIntent(context: Context,
                         videoUrl: String,
                         videoMimeType: String?,
                         navFrom: String,
                         originSectionRemoteId: String?,
                         moreVideosSectionRemoteId: String?,
                         feedItemRemoteId: String?,
                         createTask: Boolean,
                         startMethod: String?
        ) = Intent(context, TvVideoActivity::class.java).apply {
            putExtra(EXTRA_VIDEO_URL, videoUrl)
            putExtra(EXTRA_VIDEO_MIME_TYPE, videoMimeType)
            originSectionRemoteId?.let { putExtra(EXTRA_ORIGIN_SECTION_REMOTE_ID, it) }
            moreVideosSectionRemoteId?.let { putExtra(EXTRA_MORE_VIDEOS_SECTION_REMOTE_ID, it) }
            feedItemRemoteId?.let { putExtra(EXTRA_FEED_ITEM_REMOTE_ID, it) }
            putExtra(EXTRA_NAV_FROM, navFrom)
            // With SINGLE_TOP an instance already on top receives the intent in onNewIntent
            // instead of a new activity starting.
            if (createTask) {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            startMethod?.let {
                putExtra(EXTRA_START_METHOD, it)
            }
        }

        private const val EXTRA_VIDEO_URL = "extra_video_url"
        private const val EXTRA_VIDEO_MIME_TYPE = "extra_video_mime_type"
        private const val EXTRA_ORIGIN_SECTION_REMOTE_ID = "extra_origin_section_id"
        private const val EXTRA_FEED_ITEM_REMOTE_ID = "extra_feed_item_id"
        private const val EXTRA_MORE_VIDEOS_SECTION_REMOTE_ID = "extra_more_videos_section_id"
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        private const val EXTRA_START_METHOD = "extra_start_method"
    }
}
