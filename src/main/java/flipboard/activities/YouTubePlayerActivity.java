/*
 * Plays one YouTube video in a YouTubePlayerSupportFragment for an item opened from a section.
 * onCreate reads the video id, sets up the toolbar menu, optionally logs the open, and adds the
 * player fragment. The player then reports either to onInitializationSuccess, which keeps the
 * player, loads the video and wires fullscreen handling, or to onInitializationFailure. The
 * failure path shows a recovery dialog whose result, in onActivityResult, retries initialization.
 * On tablets a pinch gesture closes the screen, and finish reports the time spent to the section.
 */
package flipboard.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionProgressEvent;
import flipboard.gui.section.SectionState;
import flipboard.history.ViewHistoryHelper;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipLogger;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import res.AnimIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import usage.UsageTracker;

import dk.StringUtils;

import app.startup.YouTubeHelper;

public class YouTubePlayerActivity extends SectionItemActivity implements YouTubePlayer.OnInitializedListener, YouTubePlayer.OnFullscreenListener {
    boolean isFullscreen = false;
    private static FlipLogger log2 = YouTubeHelper.log;
    /**
     * Set only once initialization succeeds. It is null before that and after onDestroy, so every
     * use checks for null.
     */
    private YouTubePlayer player;
    /**
     * Comes from the "youtube_video_id" extra, with any query part removed.
     */
    private String videoId;
    private String navFrom;
    private FLToolbar toolbar;
    private YouTubePlayerSupportFragment playerFragment;
    /**
     * Recovery dialog from a failed initialization. It is kept so that a second failure does not
     * stack another dialog while one is showing, and so that onActivityResult can dismiss it.
     */
    private Dialog errorDialog;
    /**
     * Distance between the first two pointers at the moment the second one touched down; 0 means
     * there is no baseline.
     */
    private double lastPinchDistance;
    private double pinchDistance;
    /**
     * Read from the "log_usage" extra. It gates both the open tracking in onCreate and the view
     * tracking in onDestroy, so the two come in pairs.
     */
    private boolean logUsage;

    /**
     * Replaces the toolbar found in onCreate with the one the base activity holds, and stops
     * quietly if there is none. The menu is set up only when an item exists.
     * super.onCreateOptionsMenu is then given the toolbar's own menu.
     */
    private void setupToolbar() {
        toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }
        // The second flag is true only when the activity was not launched by Flipboard.
        toolbar.setNavigationOptions(true, launchedByFlipboard == false, null);
        Menu menu = toolbar.getMenu();
        if (currentItem == null) {
            return;
        }
        FeedItem item = currentItem.getPrimaryItem();
        boolean fromBriefing = getIntent().getBooleanExtra("opened_from_briefing", false);
        // The last flag is false when the item was opened from a briefing or from seneca.
        toolbar.setupMenu(section, item, true, currentItem, "detail", !(fromBriefing || getIntent().getBooleanExtra("opened_from_seneca", false)));
        super.onCreateOptionsMenu(menu);
    }


    @Override public String getScreenName() {
        return "item_youtube";
    }

    private void hideToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    private void showToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On tablets, tracks how far apart the first two pointers are, to detect the close gesture and
     * to keep multi-pointer events away from the views. Other devices get the default dispatch.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // On tablets a two-finger pinch that does not spread closes the player
        if (FlipboardManager.getInstance2().isTabletMode()) {
            int action = ev.getAction();
            if (ev.getPointerCount() >= 2) {
                float dx = Math.abs(ev.getX(0) - ev.getX(1));
                float dy = Math.abs(ev.getY(0) - ev.getY(1));
                pinchDistance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
            }

            // The baseline is taken when a second pointer lands.
            if ((ev.getPointerCount() == 2 && action == MotionEvent.ACTION_DOWN)
                    || action == MotionEvent.ACTION_POINTER_2_DOWN) {
                lastPinchDistance = pinchDistance;
            }
            if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                // Closes when the fingers spread by no more than 10% of the baseline. Example:
                // with a baseline of 200 px, a final distance of 215 px is within 220, so the
                // screen finishes. A final distance of 300 px resets the baseline to 0 and the
                // event continues.
                if (lastPinchDistance > 0 && pinchDistance <= lastPinchDistance * 1.1) {
                    finish();
                    return true;
                } else {
                    lastPinchDistance = 0;
                }
            }
            // Returning false keeps multi-pointer events from reaching the player and the other
            // views.
            if (ev.getPointerCount() > 1) {
                return false;
            } else {
                try {
                    return super.dispatchTouchEvent(ev);
                } catch (IllegalArgumentException iae) {
                    FlipLogger.main.errorThrowable(iae);
                    return false;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override public void finish() {
        Intent intent = new Intent();
        // Adds the time since the last resume when resumeTime is set. Example: 40000 ms stored
        // plus 5000 ms since resume posts 45000 ms with the section's remote id. The result is
        // code 3 with an empty intent.
        long totalActiveTime = activeTime;
        if (resumeTime > 0) {
            totalActiveTime += System.currentTimeMillis() - resumeTime;
        }
        if (section != null) {
            SectionState.eventBus.post(new SectionProgressEvent(section.getRemoteId(), totalActiveTime));
        }
        setResult(3, intent);
        super.finish();
    }

    @Override
    public void onInitializationSuccess(
            YouTubePlayer.Provider provider,
            YouTubePlayer youTubePlayer, boolean wasRestored) {
        // Kept so that onPause can pause it and onDestroy can release it.
        this.player = youTubePlayer;
        youTubePlayer.addFullscreenControlFlag(8);
        youTubePlayer.addFullscreenControlFlag(4);
        youTubePlayer.setOnFullscreenListener(this);
        youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {

            @Override
            public void onBuffering(boolean b) {
                // Stub method
            }

            @Override
            public void onPaused() {
                // Stub method
            }

            @Override
            public void onStopped() {
                // Stub method
            }

            @Override
            public void onPlaying() {
                // Reapplies the fullscreen mode matching the last state reported to onFullscreen.
                if (isFullscreen) {
                    StringUtils.enterFullscreen(YouTubePlayerActivity.this);
                } else {
                    StringUtils.exitFullscreen(YouTubePlayerActivity.this);
                }
            }

            @Override
            public void onSeekTo(int i) {
                // Stub method
            }
        });
        // A restored player already holds its own state, so loading the video again would replace
        // it.
        if (!wasRestored) {
            youTubePlayer.loadVideo(videoId);
        }
    }

    @Override
    public void onFullscreen(boolean isEnabled) {
        isFullscreen = isEnabled;
        // The toolbar is hidden before entering fullscreen and shown again only after leaving it.
        if (isEnabled) {
            hideToolbar();
            StringUtils.enterFullscreen(this);
        } else {
            StringUtils.exitFullscreen(this);
            showToolbar();
        }
    }

    public View getContentRootView() {
        // The root view, which is also the container onCreate adds the player fragment to.
        return getContentView().findViewById(ViewIds.root);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider o, YouTubeInitializationResult youTubeInitializationResult) {
        // Recoverable errors show the library's dialog with request code 1, which onActivityResult
        // matches. A dialog that is already showing is not replaced. Other errors show a long
        // toast with the result text.
        if (youTubeInitializationResult.isUserRecoverableError()) {
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = youTubeInitializationResult.getErrorDialog(this, 1);
                errorDialog.show();
            }
        } else {
            String errorMessage = String.format(getString(StringIds.player_initialize_error), youTubeInitializationResult.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Code 1 is the recovery dialog's result. The dialog is cleared and the fragment is
        // initialized again with this activity as listener, so success or failure is reported
        // anew.
        if (requestCode == 1) {
            FlipLogger.main.debug("recovery");
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
            if (playerFragment != null) {
                playerFragment.initialize("YOUR_YOUTUBE_DEVELOPER_KEY", this);
            }
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log2.debug("creating YouTubePlayerActivity");
        // super.onCreate has already set section and currentItem. With no item and no extras there
        // is nothing to play, so the activity finishes.
        if (currentItem == null && getIntent().getExtras() == null) {
            finish();
            return;
        }

        setBottomSheetEnabled(true);
        setContentView(LayoutIds.youtube_player_layout);
        toolbar = (FLToolbar) findViewById(ViewIds.action_bar_layout);

        setupToolbar();
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("youtube_video_id")) {
            videoId = extras.getString("youtube_video_id");
        }
        if (videoId != null) {
            // Drops any query part: "abc123?t=30" becomes "abc123".
            int queryIndex = videoId.indexOf('?');
            if (queryIndex >= 0) {
                videoId = videoId.substring(0, queryIndex);
            }
        }

        // Finishes when neither a video id nor an item is known.
        if (videoId == null && currentItem == null) {
            finish();
            return;
        }

        if (playerFragment == null) {
            playerFragment = YouTubeHelper.createYouTubePlayer(this);
        }

        if (extras != null) {
            navFrom = extras.getString("flipboard_nav_from");
            logUsage = extras.getBoolean("log_usage", false);
            // Open tracking and the view-history entry need both the flag and an item.
            if (logUsage && currentItem != null) {
                UsageTracker.trackOpen(currentItem, section, navFrom, null, null, -1, false);
                ViewHistoryHelper.INSTANCE.createAndInsertViewHistoryItem(currentItem);
            }
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fragment goes into the root view, the same view that getContentRootView returns.
        transaction.add(ViewIds.root, playerFragment);
        transaction.commit();
    }

    @Override protected void onDestroy() {
        // Released before super.onDestroy and set to null, so later calls skip it.
        if (player != null) {
            player.release();
            player = null;
        }
        if (logUsage && currentItem != null) {
            // Reports the view with the accumulated activeTime, under the same condition as the
            // open tracking in onCreate.
            UsageTracker.trackView(currentItem, section, false, 1, 1, activeTime, navFrom, null, false, -1, false);
        }
        super.onDestroy();
    }

    @Override protected void onPause() {
        // Pauses playback when the screen is left. An IllegalStateException from the player is
        // logged so that super.onPause still runs.
        try {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        } catch (IllegalStateException e) {
            FlipLogger.main.errorThrowable(e);
        }
        super.onPause();
    }

    /**
     * Writes nothing and skips the superclass, so neither the views nor the fragments are saved
     * into outState.
     */
    @SuppressLint("MissingSuperCall")
    @Override protected void onSaveInstanceState(Bundle outState) {
        // do nothing
    }

    @Override protected void onAfterBackPressed() {
        // Uses no enter animation and AnimIds.activity_exit for the closing screen when it is left
        // with back.
        overridePendingTransition(0, AnimIds.activity_exit);
    }
}
