/*
 * Plays one video full screen, either a plain video or a VAST ad, and reports playback, ad and
 * view metrics. readIntentExtras fills the activity's fields from the launch intent. onResume then
 * passes the URL to loadVideo, which seeks to any saved or VAST position, starts a verification
 * session for ads with vendor scripts and requests audio focus. The MediaPlayer callbacks
 * onPrepared, onVideoSizeChanged, onCompletion and onError size the view, start playback and may
 * close the activity. VideoControlsView drives playback through an anonymous controller that also
 * moves to other video items of the section and locks orientation; an OrientationEventListener
 * lifts that lock once the device is physically turned, and firedImpressions, completionPercent
 * and the last position go back to the caller in finish's result intent.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.messaging.ObservableBinder;
import app.startup.VideoIntents;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLTextView;
import flipboard.gui.VideoControlsView;
import flipboard.gui.VideoPlayerView;
import flipboard.gui.board.AdHelper;
import flipboard.gui.section.SectionProgressEvent;
import flipboard.gui.section.SectionState;
import flipboard.history.ViewHistoryHelper;
import flipboard.io.NetworkAvailable;
import flipboard.io.NetworkState;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.Vast;
import flipboard.service.AdManager;
import flipboard.service.FeedItemHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLogger;

import io.reactivex.rxjava3.functions.Consumer;
import res.AnimIds;
import res.ColorIds;
import res.DimenIds;
import res.LayoutIds;
import res.ViewIds;
import dk.ColorUtils;
import dk.StringUtils;
import usage.UsageTracker;
import hi.VastParser;
import hi.OpenMeasurementSession;

/**
 * Full-screen video player. Supports ads.
 */
public class VideoActivity extends FlipboardActivity
        implements MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener,
                   MediaPlayer.OnPreparedListener,
                   View.OnClickListener,
                   MediaPlayer.OnVideoSizeChangedListener {
    private static final FlipLogger LOG = FlipLogger.getLog("video");
    /**
     * Set by enterFullscreen and exitFullscreen when they request an orientation. The orientation
     * listener clears a flag the first time the device reaches the matching physical orientation.
     * While either flag is set, turning the other way does not restore free rotation.
     */
    private boolean landscapeLocked;
    private boolean portraitLocked;


    /**
     * Playback controls overlay. It reads and drives videoView only through the controller built
     * in onCreate.
     */
    VideoControlsView mediaController;
    VideoPlayerView videoView;
    private int videoWidth;
    private int videoHeight;
    /**
     * Position to seek to on the next load, with -1 meaning none. It comes from the intent, the
     * saved instance state, onSaveInstanceState, or a click on the ad call-to-action.
     */
    private int resumePosition;
    private String videoUrl;
    /**
     * Only the value "type_h264" lets recordPlaybackUsage submit a playback event.
     */
    private String videoType;
    private String articleUrl;
    private String sectionId;
    private String navFrom;
    private Section section;
    private FeedItem feedItem;
    /**
     * Gates trackOpen in onCreate and onNewIntent, and trackView in logItemViewTime.
     */
    private boolean logUsage;
    private boolean portrait;
    /**
     * Becomes true only when loadVideo gets through without an exception. onResume finishes the
     * activity if a later resume finds it still false.
     */
    private boolean videoUriSet;
    private boolean firstResume = true;
    /**
     * Kept so that onPause and onCompletion can abandon the same focus request that loadVideo
     * made.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * Start of the time_spent interval in recordPlaybackUsage, set in onPrepared.
     */
    private long prepareTimeMillis;
    /**
     * finish logs the playback-duration ad metric only after the player has been prepared at least
     * once.
     */
    private boolean prepared = false;
    /**
     * Five flags handed to AdHelper.trackPlaybackProgress on every progress report. The array is
     * taken from and returned to the caller through the "video_fired_imp" extra, so the caller and
     * a relaunched player work on the same state.
     */
    private boolean[] firedImpressions = new boolean[5];
    private AdMetricValues impressionValues;
    private String vast = null;
    private Ad ad = null;
    private FLBusyView busyView;
    private View vastView;
    /**
     * Limits recordPlaybackUsage to one event per preparation; onPrepared resets it.
     */
    private boolean usageLogged = false;
    /**
     * -1 means not yet known. onCompletion sets 100, onError sets 0, and otherwise
     * recordPlaybackUsage derives it from the position. onNewIntent resets it to -1 for the next
     * video.
     */
    private int completionPercent = -1;
    /**
     * Player duration from onPrepared. It stays 0 until then, and recordPlaybackUsage tests for 0
     * before dividing.
     */
    private int duration = 0;
    private boolean openedFromBriefing = false;
    /**
     * While true, the controller reports the full duration as the current position. onCompletion
     * sets it, and so does a seek to exactly the duration.
     */
    private boolean seekedToEnd = false;
    private OpenMeasurementSession verificationSession = null;
    private OrientationEventListener orientationListener;

    /**
     * finish itself does not record playback usage, so the usage event is recorded first.
     */
    private void dismissVideo() {
        LOG.debug("VideoActivity dismiss");
        recordPlaybackUsage();
        finish();
    }

    /**
     * Compares the display's pixel width and height. updateVastVisibility and isFullscreen compare
     * only against 1 and 2, so a square display counts as neither portrait nor landscape there.
     */
    private int computeScreenOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        int screenOrientation;
        if (screenWidth == screenHeight) {
            screenOrientation = 3; // Square.
        } else if (screenWidth < screenHeight) {
            screenOrientation = 1; // Portrait.
        } else {
            screenOrientation = 2; // Landscape.
        }
        return screenOrientation;
    }

    /**
     * Copies launch parameters into fields. It runs from onCreate and again from onNewIntent,
     * where it loads the new video's values.
     */
    private void readIntentExtras(Intent intent) {
        videoUrl = intent.getStringExtra("video_url");
        videoType = intent.getStringExtra("video_type");
        portrait = intent.getBooleanExtra("extra_is_portrait", false);
        // -1 means the caller asked for no resume position.
        resumePosition = intent.getIntExtra("vast_resume_position", -1);
        sectionId = intent.getStringExtra("extra_section_id");
        // The current value is the default, so an intent without this extra keeps the earlier
        // flag.
        openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", openedFromBriefing);
        // If the current user has no section with this id, a bare Section is created and saved, so
        // the item lookup and the usage calls get an object.
        if (sectionId != null) {
            // fetch section if necessary
            section = FlipboardManager.getInstance().getCurrentUser().getSectionById(sectionId);
            if (section == null) {
                section = new Section(sectionId, null, null, null, null, false);
                FlipboardManager.getInstance2().getCurrentUser().saveSection(section);
            }
        }
        // Without a URL there is nothing to play, so the activity is finished.
        if (videoUrl == null) {
            LOG.error("No URL given");
            finish();
        }
        String itemId = intent.getStringExtra("feed_item_id");
        // The item is looked up only when both the id and the section are known. The result of
        // FeedItemHelper.unwrapActivityItem is what the ad and usage code use.
        if (itemId != null && section != null) {
            feedItem = section.findItemByIdOrDefault(itemId);
            feedItem = FeedItemHelper.unwrapActivityItem(feedItem);
        }
        // The VAST text and the ad come from the item. Without an item, both keep their earlier
        // values, which are null on first creation.
        if (feedItem != null) {
            vast = feedItem.getVAST();
            ad = feedItem.getFlintAd();
        }
        impressionValues = intent.getParcelableExtra("impressionValues");
        // A missing extra gives a fresh five-element array, so later code can index it without a
        // null check.
        firedImpressions = intent.getBooleanArrayExtra("video_fired_imp");
        if (firedImpressions == null) {
            firedImpressions = new boolean[5];
        }
        articleUrl = intent.getStringExtra("article_url");
        navFrom = intent.getStringExtra("flipboard_nav_from");
        logUsage = intent.getBooleanExtra("log_usage", false);
    }

    /**
     * Points the player at the URI and positions it. It runs on every onResume, and from the
     * network listener when connectivity returns before playback has advanced.
     */
    private void loadVideo(Uri videoUri) {
        // The spinner is shown only while completion is still unknown, so a reload after the end
        // or after an error does not show it.
        if (completionPercent == -1) {
            busyView.setVisibility(View.VISIBLE);
        }
        try {
            videoView.setVideoURI(videoUri);
            Intent intent = getIntent();
            int vastSeekTo = -1;
            if (intent != null) {
                vastSeekTo = intent.getIntExtra("vast_seek_to", -1);
            }
            // A saved resume position wins over the caller's vast_seek_to. A resume position of 0
            // still seeks, but vast_seek_to must be above 0. Example: with resumePosition -1 and
            // vast_seek_to 5000, the player seeks to 5000.
            if (resumePosition >= 0) {
                videoView.seekTo(resumePosition);
            } else if (vastSeekTo > 0) {
                videoView.seekTo(vastSeekTo);
            }

            // Verification runs only for ads that carry vendor scripts. Any earlier session is
            // finished first, so only one session stays open per load.
            if (ad != null && ad.vendor_verification_scripts != null) {
                if (verificationSession != null) {
                    verificationSession.finish();
                }
                verificationSession = OpenMeasurementSession.create(getContentView(), this, ad.vendor_verification_scripts, true);
                if (vast != null) {
                    // For VAST ads, the session is marked fully buffered once buffering reports
                    // 100 percent or more.
                    videoView.setBufferingUpdateCallback(percent -> {
                        if (percent >= 100) {
                            if (verificationSession != null) {
                                verificationSession.setFullyBuffered(true);
                            }
                        }
                    });

                }
                verificationSession.start();
            }

            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (null != am) {
                // Focus changes are ignored, but this same instance must be given to
                // abandonAudioFocus in onPause and onCompletion.
                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int foucusChange) {
                        // focus changes are ignored
                    }
                };
                am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
            // Reached only when every step above succeeds. onResume reads this flag.
            videoUriSet = true;
        } catch (Exception e) {
            // The failure is only logged, so videoUriSet keeps its earlier value.
            LOG.errorThrowable(e);
        }
    }

    /**
     * The VAST info panel shows only in portrait (1). Landscape and square remove it from the
     * layout.
     */
    private void updateVastVisibility(int screenOrientation) {
        if (vastView != null) {
            if (screenOrientation == 1) { // Portrait.
                vastView.setVisibility(View.VISIBLE);
            } else {
                vastView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs from onDestroy, and from onNewIntent before the new extras replace feedItem, so the
     * view is charged to the item that was showing. The tracked time is videoView's total watched
     * time.
     */
    private void logItemViewTime() {
        LOG.debug("VideoActivity item view duration (not video play duration) including inactive time: %s seconds", videoView.getTotalWatchedTime());
        LOG.debug("VideoActivity activeTime: %s seconds", activeTime / 1000d);
        LOG.debug("VideoActivity: now-lastActivityTime (sec): %s ", ((double)(System.currentTimeMillis() - resumeTime)) / 1000d);
        if (logUsage) {
            if (feedItem != null) {
                UsageTracker.trackView(feedItem, section, false, 1, 1, videoView.getTotalWatchedTime(), null, null, false, -1, false);
            }
        }
    }

    @Override
    public String getScreenName() {
        return "video";
    }

    @Override
    public void finish() {
        // The duration metric needs both a prepared player and impression values from the caller.
        if (prepared && impressionValues != null) {
            long videoResumeTime = videoView.getTotalWatchedTime();
            AdManager.logAdMetricDuration(impressionValues.playback_duration, videoResumeTime, null, false, null, openedFromBriefing);
        }
        Intent result = new Intent();
        // Adds the time since the last resume to the base class's accumulated activeTime. Example:
        // activeTime 4000 resumed 1500 ms ago gives 5500.
        long activeTimeIncremented = activeTime;
        if (resumeTime > 0) {
            activeTimeIncremented += System.currentTimeMillis() - resumeTime;
        }
        if (section != null) {
            SectionState.eventBus.post(new SectionProgressEvent(section.getRemoteId(), activeTimeIncremented));
        }
        // videoView is null when onCreate returned early without an intent, so no position is
        // reported then.
        if (videoView != null) {
            result.putExtra("vast_seek_to", videoView.getCurrentPosition());
            result.putExtra("result_data_playback_completed", completionPercent == 100);
        }
        if (verificationSession != null) {
            verificationSession.finish();
        }
        // Cleared so that the controller and progress paths, which check for null, stop reporting
        // to a finished session.
        verificationSession = null;
        // The caller gets the impression flags back whether or not anything played.
        result.putExtra("video_fired_imp", firedImpressions);
        setResult(3, result);
        super.finish();
        // The fade-out replaces the default exit animation and is applied after super.finish().
        overridePendingTransition(0, AnimIds.fadeOut);
    }

    /**
     * Submits one playback event for h264 videos. It is called on dismiss, back press, a pause
     * during playback, and onNewIntent, and usageLogged blocks repeats until the next onPrepared.
     */
    void recordPlaybackUsage() {
        if ("type_h264".equals(videoType) && !usageLogged) {
            usageLogged = true;
            long timeSpent = System.currentTimeMillis() - prepareTimeMillis;
            // When completion is unknown, it is the current share of the duration, truncated.
            // Example: position 30000 of 120000 gives 25. A duration of 0 gives 0.
            if (completionPercent == -1) {
                completionPercent = (duration == 0) ? 0 : (videoView.getCurrentPosition() * 100) / duration;
            }

            UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.playback,
                    UsageEvent.EventCategory.item);
            usageEvent.set(UsageEvent.CommonEventData.section_id, sectionId)
                    .set(UsageEvent.CommonEventData.url, articleUrl)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.success, completionPercent)
                    .set(UsageEvent.CommonEventData.time_spent, timeSpent);
            if (feedItem != null) {
                usageEvent.set(UsageEvent.CommonEventData.server_properties, feedItem.findAdditionalUsage())
                        .set(UsageEvent.CommonEventData.item_partner_id, feedItem.getPartnerID());
            }
            usageEvent.submit();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The subscription is tied to this activity's lifecycle through ObservableBinder.bind.
        // When the network becomes available, a video that has not advanced is reloaded, and one
        // that has advanced is simply started.
        if (videoUrl != null) {
            FlipboardManager.getInstance().getNetworkManager().networkStateChanges()
                .compose(ObservableBinder.bind(this))
                .subscribe(new Consumer<NetworkState>() {
                    @Override
                    public void accept(NetworkState networkEvent) {
                        if (networkEvent instanceof NetworkAvailable) {
                            if (videoView.getCurrentPosition() <= 0) {
                                loadVideo(Uri.parse(videoUrl));
                            } else {
                                videoView.start();
                            }

                        }
                    }
                });
        }
    }

    /**
     * Logs the collapse metric when the item's video info has metric values, ends the verification
     * session and records usage before the default back handling.
     */
    @Override
    public void onBackPressed() {
        LOG.debug("VideoActivity onPause");
        if (feedItem != null && feedItem.getVideoInfo() != null && feedItem.getVideoInfo().metric_values != null) {
            AdManager.logAdMetricSimple(feedItem.getVideoInfo().metric_values.getCollapse(), ad, true, openedFromBriefing);
        }
        if (verificationSession != null) {
            verificationSession.end();
        }
        recordPlaybackUsage();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while the manager reports an active touch. Controls are shown only
        // while resumed and not finishing.
        if (FlipboardManager.getInstance2().isTouchActive()) {
            return;
        }
        if (mediaController != null) {
            if (isActivityResumed() && !isFinishing()) {
                mediaController.show();
            }
        }
    }

    /**
     * Releases audio focus and reports 100 percent progress with the player's duration. An ad then
     * closes the activity, while a plain video shows the controls for replay or navigation.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null && audioFocusListener != null) {
            am.abandonAudioFocus(audioFocusListener);
        }
        AdHelper.trackPlaybackProgress(feedItem, 100, impressionValues, verificationSession, mediaPlayer.getDuration(), this, VastParser.getTrackingEvents(vast), firedImpressions, true, openedFromBriefing);
        completionPercent = 100;
        seekedToEnd = true;
        if (ad != null) {
            dismissVideo();
        } else {
            mediaController.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-lays out the content and recomputes the video sizing and the VAST panel visibility
        // for the new display shape.
        super.onConfigurationChanged(newConfig);
        View contentView = getContentView();
        if (contentView != null) {
            contentView.requestLayout();
            contentView.invalidate();
        }
        if (videoView != null) {
            int screenOrientation = computeScreenOrientation();
            videoView.setVideoDimensions(videoWidth, videoHeight, screenOrientation);
            updateVastVisibility(screenOrientation);
        }
    }

    /**
     * Toggles the controls on each touch of the video, but only while the activity is resumed and
     * not finishing.
     */
    private static class TouchListener implements VideoPlayerView.TouchListener {
        private final VideoActivity activity;

        TouchListener(VideoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onTouch() {
            if (activity.isActivityResumed() && !activity.isFinishing()) {
                if (activity.mediaController.isShowing()) {
                    activity.mediaController.hide();
                } else {
                    activity.mediaController.show();
                }
            }
        }
    }

    /**
     * Forwards each progress percent to AdHelper. It reads the activity's fields at call time, so
     * values loaded by onNewIntent take effect.
     */
    private static class ProgressListener implements VideoPlayerView.ProgressListener {
        private final VideoActivity activity;

        ProgressListener(VideoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onProgress(int progressPercent) {
            AdHelper.trackPlaybackProgress(activity.feedItem, progressPercent, activity.impressionValues,
                    activity.verificationSession,
                    activity.videoView.getDuration(), activity,
                    VastParser.getTrackingEvents(activity.vast), activity.firedImpressions,
                    true, activity.openedFromBriefing);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.debug("VideoActivity onCreate");
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        interceptTouches = false;
        final Intent intent = getIntent();
        // Returns before any view is built. The later null checks on videoView and mediaController
        // in finish, onConfigurationChanged, onDestroy and onPause cover this case.
        if (intent == null) {
            return;
        }

        readIntentExtras(intent);
        // After recreation, the saved position overrides the one from the intent.
        if (savedInstanceState != null) {
            resumePosition = savedInstanceState.getInt("vast_resume_position", resumePosition);
        }

        if (logUsage) {
            if (feedItem != null) {
                UsageTracker.trackOpen(feedItem, section, navFrom, null, null, -1, false);
                ViewHistoryHelper.INSTANCE.createAndInsertViewHistoryItem(feedItem);
            }
        }
        setContentView(LayoutIds.activityVideo);

        RelativeLayout videoHolder = findViewById(ViewIds.videoHolder);
        videoHolder.setBackgroundColor(ContextCompat.getColor(this, ColorIds.videoBackground));
        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The player is created in code with the touch and progress listeners. It gets a generated
        // id so the controls and the VAST panel can be positioned relative to it.
        videoView = new VideoPlayerView(this, new TouchListener(this), new ProgressListener(this));
        videoHolder.addView(videoView, videoLayoutParams);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnClickListener(this);
        videoView.setId(View.generateViewId());

        mediaController = new VideoControlsView(this, new VideoControlsView.MediaPlayerController() {
            @Override
            public int getCurrentPosition() {
                // Reports the full duration while seekedToEnd is set, so the progress bar stays at
                // the end after completion.
                return seekedToEnd ? videoView.getDuration() : videoView.getCurrentPosition();
            }

            @Override
            public int getDuration() {
                return videoView.getDuration();
            }

            @Override
            public boolean isPlaying() {
                return videoView.isPlaying();
            }

            @Override
            public int getBufferPercentage() {
                int percentage = videoView.getBufferPercentage();
                return percentage;
            }

            @Override
            public void seekTo(int pos) {
                // The flag is set only when the target equals the duration exactly.
                seekedToEnd = pos == videoView.getDuration();
                videoView.seekTo(pos);
            }

            @Override
            public void start() {
                // Starting clears the end flag, resumes verification and logs the resume metric
                // when impression values exist.
                seekedToEnd = false;
                videoView.start();
                if (verificationSession != null) {
                    verificationSession.resume();
                }
                if (impressionValues != null) {
                    AdManager.logAdMetricSimple(impressionValues.getResume(), ad, true, openedFromBriefing);
                }
            }

            @Override
            public void pause() {
                videoView.pause();
                if (verificationSession != null) {
                    verificationSession.pause();
                }
                // AdHelper receives the impression values, the ad and the VAST tracking events for
                // the pause.
                AdHelper.onPause(impressionValues, ad, VastParser.getTrackingEvents(vast), openedFromBriefing);
            }

            @Override
            public void previous() {
                if (section != null && feedItem != null) {
                    // The section is searched for the neighbouring item of type "video", and a
                    // found item is opened through VideoIntents.openVideo.
                    FeedItem prevItem = section.getPrevItem(feedItem, "video");
                    if (prevItem != null)
                        VideoIntents.openVideo(VideoActivity.this, sectionId, null, prevItem.getIdString(), prevItem, prevItem.getVideoUrl(), navFrom, true, true, null);
                }
            }

            @Override
            public FeedItem getCurrentItem() {
                if (section != null && feedItem != null) {
                    // Returns the section's next video item after feedItem, not feedItem itself,
                    // or null if the section or the item is missing.
                    return section.getNextItem(feedItem, "video");
                }
                return null;
            }

            @Override
            public void next() {
                if (section != null && feedItem != null) {
                    FeedItem nextItem = section.getNextItem(feedItem, "video");
                    if (nextItem != null)
                        VideoIntents.openVideo(VideoActivity.this, sectionId, null, nextItem.getIdString(), nextItem, nextItem.getVideoUrl(), navFrom, true, true, null);
                }
            }

            @Override
            public void onSeekBack() {
                AdHelper.onRewind(impressionValues, ad, openedFromBriefing);
            }

            @Override
            public boolean hasNext() {
                if (section != null && feedItem != null) {
                    FeedItem nextItem = section.getNextItem(feedItem, "video");
                    // hasNext and hasPrevious also require the neighbour to have a video URL; next
                    // and previous only check that an item exists.
                    return nextItem != null && nextItem.getVideoUrl() != null;
                }

                return false;
            }

            @Override
            public boolean hasPrevious() {
                if (section != null && feedItem != null) {
                    FeedItem prevItem = section.getPrevItem(feedItem, "video");
                    return prevItem != null && prevItem.getVideoUrl() != null;
                }

                return false;
            }

            @Override
            public void enterFullscreen() {
                // A portrait video is locked to sensor portrait and any other video to sensor
                // landscape. The matching lock flag lets the orientation listener lift the lock
                // once the device turns that way.
                if (portrait) {
                    portraitLocked = true;
                    landscapeLocked = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    portraitLocked = false;
                    landscapeLocked = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }

            @Override
            public boolean isFullscreen() {
                // True when the display's current shape matches the video's orientation. A square
                // display is never fullscreen.
                final int screenOrientation = computeScreenOrientation();
                if (portrait) {
                    return screenOrientation == 1;
                } else {
                    return screenOrientation == 2;
                }
            }

            @Override
            public boolean hasNavigation() {
                // Navigation is offered only for video items in a section whose meta enables the
                // video icon.
                return feedItem != null && feedItem.isVideo()
                        && section != null && section.getMeta().getVideoIcon();
            }

            @Override
            public void exitFullscreen() {
                // Returns to sensor portrait whatever the video's shape.
                portraitLocked = true;
                landscapeLocked = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        });
        // Called once the controller is in place, before the view is added to the layout.
        mediaController.setUpListeners();

        RelativeLayout.LayoutParams mediaControllerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The controls span the video's full bounds.
        mediaControllerParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());
        mediaControllerParams.addRule(RelativeLayout.ALIGN_TOP, videoView.getId());
        mediaControllerParams.addRule(RelativeLayout.ALIGN_START, videoView.getId());
        mediaControllerParams.addRule(RelativeLayout.ALIGN_END, videoView.getId());
        videoHolder.addView(mediaController, mediaControllerParams);

        // The info panel is built only for VAST items. It starts INVISIBLE and gets its final
        // visibility from updateVastVisibility once the player is prepared or resized.
        if (feedItem != null && feedItem.isVast()) {
            vastView = getLayoutInflater().inflate(LayoutIds.vastInfo, null);
            vastView.setVisibility(View.INVISIBLE);

            FLTextView vastMoreLabel = vastView.findViewById(ViewIds.vastMoreLabel);
            FLTextView vastDisplayUrl = vastView.findViewById(ViewIds.vastDisplayUrl);
            TextView vastTitle = vastView.findViewById(ViewIds.vastTitle);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            String displayUrl = feedItem.getReason() != null ? feedItem.getReason().text : "";
            // An empty display URL or call-to-action uses INVISIBLE rather than GONE, so it keeps
            // its space in the panel.
            if (TextUtils.isEmpty(displayUrl)) {
                vastDisplayUrl.setVisibility(View.INVISIBLE);
            } else {
                vastDisplayUrl.setText(displayUrl);
            }

            StringUtils.setTextOrHide(vastTitle, feedItem.getCaption());
            String ctaText = feedItem.getCta_text();
            if (TextUtils.isEmpty(ctaText)) {
                vastMoreLabel.setVisibility(View.INVISIBLE);
            } else {
                vastMoreLabel.setText(ctaText);
                vastMoreLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Open click-through URL.
                        if (ad != null) {
                            // The position is stored so playback resumes there after the
                            // click-through. The click is logged with the VAST click-tracking
                            // URLs, then the ad URL is opened.
                            resumePosition = videoView.getCurrentPosition();
                            AdManager.logAdClick(feedItem.getClickValue(), VastParser.getClickTrackingUrls(vast), ad, openedFromBriefing);
                            AdManager.openAdUrl(VideoActivity.this, section, ad, VastParser.getClickThroughUrl(vast));
                        }
                    }
                });
            }
            // The panel sits below the video.
            params.addRule(RelativeLayout.BELOW, videoView.getId());
            videoHolder.addView(vastView, params);
        }

        // Loader when preparing media player.
        busyView = new FLBusyView(this);
        RelativeLayout.LayoutParams busyLayoutParams = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelSize(DimenIds.busyViewSize),
                getResources().getDimensionPixelSize(DimenIds.busyViewSize));
        busyLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // A centered white spinner, hidden once the player reports positive video dimensions.
        busyView.getIndeterminateDrawable().setColorFilter(ColorUtils.colorFilter(0xFFFFFFFF));
        videoHolder.addView(busyView, busyLayoutParams);

        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degree) {
                // Acts only when system auto-rotate is on and the requested orientation is not
                // already SCREEN_ORIENTATION_USER. A reading within 5 degrees of 0 or 180 counts
                // as portrait, and within 5 of 90 or 270 as landscape. Example: 178 gives
                // |178-180| = 2, so the portrait branch runs.
                boolean isAutoRotateOn = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
                if (isAutoRotateOn && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER) {
                    if (Math.abs(degree) < 5 || Math.abs(degree - 180) < 5) { // 0 || 180
                        // The first portrait reading after a portrait lock only clears the flag. A
                        // later portrait reading, with no landscape lock, restores user rotation.
                        if (portraitLocked) {
                            portraitLocked = false;
                        } else {
                            if (!landscapeLocked) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            }
                        }
                    } else if (Math.abs(degree - 90) < 5 || Math.abs(degree - 270) < 5) { // 90 || 270
                        // The same pattern for landscape: the first reading after a landscape lock
                        // clears it, and later readings free rotation unless a portrait lock is
                        // set.
                        if (landscapeLocked) {
                            landscapeLocked = false;
                        } else {
                            if (!portraitLocked) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            }
                        }
                    }
                }
            }
        };
        orientationListener.enable();
    }

    @Override
    public void applyOrientation() {
        // Lets the user rotate freely instead of taking the base class's orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public void onDestroy() {
        // Hides the controls and disables the orientation listener so it stops receiving sensor
        // updates, then logs the item view time.
        if (mediaController != null && mediaController.isShowing()) {
            mediaController.hide();
        }
        if (orientationListener != null) {
            orientationListener.disable();
        }
        logItemViewTime();
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LOG.error("Error playing video ad: %d, %d", what, extra);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        completionPercent = 0; //Set progress to 0%, there was an error trying to load the video.
        dismissVideo();
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The intent is replaced so that loadVideo reads the new vast_seek_to. The old video's
        // usage and view time are recorded before readIntentExtras overwrites the fields, and
        // completionPercent is reset for the new video.
        setIntent(intent);
        LOG.debug("VideoActivity onNewIntent");
        setFragmentsResumed(true);
        recordPlaybackUsage();
        logItemViewTime();
        completionPercent = -1;

        readIntentExtras(intent);

        if (logUsage) {
            if (feedItem != null) {
                UsageTracker.trackOpen(feedItem, section, navFrom, null, null, -1, false);
                ViewHistoryHelper.INSTANCE.createAndInsertViewHistoryItem(feedItem);
            }
        }
    }

    @Override
    protected void onPause() {
        LOG.debug("VideoActivity onPause");
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Gives up audio focus and hides the controls. The pause and the usage record are then
        // queued through subscribeRunnableIo, and run only if the player is still playing.
        if (am != null && audioFocusListener != null) {
            am.abandonAudioFocus(audioFocusListener);
        }
        if (mediaController != null) {
            mediaController.hide();
        }
        FlipboardManager.getInstance2().subscribeRunnableIo(new Runnable() {
            @Override
            public void run() {
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    recordPlaybackUsage();
                }
            }
        });

        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Stores the size and duration, keeps the screen on, sizes the view and enables the
        // controls. It resets the usage state and the start time, then starts playback. The
        // spinner hides here only for positive dimensions; otherwise onVideoSizeChanged hides it.
        videoHeight = mp.getVideoHeight();
        videoWidth = mp.getVideoWidth();
        duration = mp.getDuration();

        mp.setOnVideoSizeChangedListener(this);
        mp.setScreenOnWhilePlaying(true);
        if (videoView != null) {
            int screenOrientation = computeScreenOrientation();
            videoView.setVideoDimensions(videoWidth, videoHeight, screenOrientation);
            updateVastVisibility(screenOrientation);
            mediaController.setEnabled(true);
            usageLogged = false;
            prepareTimeMillis = System.currentTimeMillis();
            seekedToEnd = false;
            videoView.start();
            if (videoHeight > 0 && videoWidth > 0) {
                busyView.setVisibility(View.GONE);
            }
            prepared = true;
        }
    }

    @Override
    protected void onResume() {
        LOG.debug("VideoActivity onResume");
        super.onResume();
        // On a resume after the first, a video that never loaded closes the activity. Otherwise
        // the URL is loaded on every resume and the window is made fullscreen.
        if (!firstResume && !videoUriSet) {
            finish();
        }
        firstResume = false;
        loadVideo(Uri.parse(videoUrl));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The position is saved, and playback paused, only once the player knows a positive
        // duration.
        if (videoView != null && videoView.getDuration() > 0) {
            resumePosition = videoView.getCurrentPosition();
            videoView.pause();
            outState.putInt("vast_resume_position", resumePosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        LOG.debug("VideoActivity onStart");
        super.onStart();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Updates the stored size, hides the spinner once both dimensions are positive, and
        // resizes the view and the VAST panel for the current display shape.
        videoHeight = height;
        videoWidth = width;
        if (videoHeight > 0 && videoWidth > 0) {
            busyView.setVisibility(View.GONE);
        }
        int screenOrientation = computeScreenOrientation();
        videoView.setVideoDimensions(width, height, screenOrientation);
        updateVastVisibility(screenOrientation);
    }
}
