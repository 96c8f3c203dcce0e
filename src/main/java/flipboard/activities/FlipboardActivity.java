package flipboard.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Base class of the app's activities. It keeps its resumed/stopped flags and the handlers of
 * pending startActivityWithCallback requests in an {@link ActivityState} view model, so they
 * outlive a configuration change, gives back presses to registered listeners first, and tags
 * every intent it starts as launched by Flipboard.
 */
public abstract class FlipboardActivity extends HiltActivityBase {
    /** Intent extras a home-screen widget launch carries: the widget's size and what was tapped. */
    public static final String EXTRA_WIDGET_TYPE = "extra_widget_type";
    public static final String EXTRA_WIDGET_TAP_TYPE = "extra_widget_tap_type";

    /** Set on every intent an activity or fragment of the app starts. */
    public static final String EXTRA_LAUNCHED_BY_FLIPBOARD = "launched_by_flipboard_activity";

    /** Activities created and not yet destroyed, oldest first. */
    private static final List<WeakReference<FlipboardActivity>> liveActivities = new ArrayList<>();

    /**
     * Receives the result of an activity started with
     * {@link #startActivityWithCallback(Intent, int, ActivityResultListener)}.
     */
    public interface ActivityResultListener {
        void onActivityResult2(int requestCode, int resultCode, Intent data);
    }

    /** Gets a back press before the activity; returns true when it consumed it. */
    public interface OnBackPressedListener {
        boolean handleBackPressed();
    }

    /** Whether this activity was started by another screen of the app (read from its intent). */
    public boolean launchedByFlipboard;

    private final List<OnBackPressedListener> backPressedListeners = new ArrayList<>();
    private boolean fragmentsResumed;
    private ActivityState activityState;

    /** The name usage tracking and crash reports give this screen. */
    public abstract String getScreenName();

    /**
     * State kept across configuration changes. Subclasses with a richer state view model return
     * that one instead.
     */
    public ActivityState getActivityState() {
        if (activityState == null) {
            activityState = createViewModel();
        }
        return activityState;
    }

    /**
     * Calls {@code action} for each live activity of {@code type}, oldest first. Must run on the
     * main thread, like the lifecycle callbacks that keep the list.
     */
    public static <T extends FlipboardActivity> void forEachActivityOfType(Class<T> type, Function1<? super T, Unit> action) {
        List<FlipboardActivity> matches = new ArrayList<>();
        for (WeakReference<FlipboardActivity> ref : liveActivities) {
            FlipboardActivity activity = ref.get();
            if (activity != null && type.isInstance(activity)) {
                matches.add(activity);
            }
        }
        // Copied first: the action may finish (and so remove) activities.
        for (FlipboardActivity activity : matches) {
            action.invoke(type.cast(activity));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        liveActivities.add(new WeakReference<>(this));
        launchedByFlipboard = getIntent().getBooleanExtra(EXTRA_LAUNCHED_BY_FLIPBOARD, false);
        getActivityState().setRecreating(false);
        applyOrientation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getActivityState().setStopped(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getActivityState().setResumed(true);
        resumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        fragmentsResumed = true;
    }

    @Override
    protected void onPause() {
        fragmentsResumed = false;
        getActivityState().setResumed(false);
        if (resumeTime > 0) {
            activeTime += System.currentTimeMillis() - resumeTime;
            resumeTime = 0;
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Fragment transactions are no longer safe once the state is saved.
        fragmentsResumed = false;
        getActivityState().setRecreating(isChangingConfigurations());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        getActivityState().setStopped(true);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (int i = liveActivities.size() - 1; i >= 0; i--) {
            FlipboardActivity activity = liveActivities.get(i).get();
            if (activity == null || activity == this) {
                liveActivities.remove(i);
            }
        }
        backPressedListeners.clear();
        super.onDestroy();
    }

    /**
     * Resumed: between onResume and onPause. (Activity.isResumed() answers the same and is
     * final.)
     */
    public boolean isActivityResumed() {
        return getActivityState().isResumed();
    }

    /** Fragment transactions may be committed: fragments resumed and the state not yet saved. */
    public boolean isFragmentsResumed() {
        return fragmentsResumed;
    }

    /** Started (visible) and neither finishing nor destroyed, so UI may still be shown over it. */
    public boolean isActive() {
        return !getActivityState().isStopped() && !isFinishing() && !isDestroyed();
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        if (!intent.hasExtra(EXTRA_LAUNCHED_BY_FLIPBOARD)) {
            intent.putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD, true);
        }
        super.startActivity(intent, options);
    }

    /**
     * Starts {@code intent} for a result that goes to {@code listener}. The listener is kept in the
     * activity state, so a result that arrives after a configuration change still reaches it.
     */
    public void startActivityWithCallback(Intent intent, int requestCode, ActivityResultListener listener) {
        ActivityState state = getActivityState();
        Map<Integer, ActivityResultListener> handlers = new HashMap<>();
        if (state.getRequestHandlers() != null) {
            handlers.putAll(state.getRequestHandlers());
        }
        handlers.put(requestCode, listener);
        state.setRequestHandlers(handlers);
        if (!intent.hasExtra(EXTRA_LAUNCHED_BY_FLIPBOARD)) {
            intent.putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD, true);
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityState state = getActivityState();
        Map<Integer, ActivityResultListener> handlers = state.getRequestHandlers();
        if (handlers != null && handlers.containsKey(requestCode)) {
            Map<Integer, ActivityResultListener> remaining = new HashMap<>(handlers);
            ActivityResultListener listener = remaining.remove(requestCode);
            state.setRequestHandlers(remaining);
            if (listener != null) {
                listener.onActivityResult2(requestCode, resultCode, data);
            }
        }
    }

    public void addOnBackPressedListener(OnBackPressedListener listener) {
        backPressedListeners.add(listener);
    }

    public void removeOnBackPressedListener(OnBackPressedListener listener) {
        backPressedListeners.remove(listener);
    }

    /**
     * Offers the back press to the listeners, the most recently added first. Subclasses that
     * handle back themselves override this and fall back to it.
     */
    public boolean handleBackPressed() {
        for (int i = backPressedListeners.size() - 1; i >= 0; i--) {
            if (backPressedListeners.get(i).handleBackPressed()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!handleBackPressed()) {
            super.onBackPressed();
            onAfterBackPressed();
        }
    }

    /** The view the activity's layout was set into. */
    public View getContentView() {
        return findViewById(android.R.id.content);
    }

    public int getColorCompat(int colorRes) {
        return ContextCompat.getColor(this, colorRes);
    }

    /** A boolean theme attribute; false when the theme doesn't set it. */
    public boolean getAttrBoolean(int attr) {
        TypedArray values = getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return values.getBoolean(0, false);
        } finally {
            values.recycle();
        }
    }

    /** A dimension in pixels, read from the resources on first use. */
    public Lazy<Integer> lazyDimension(final int dimenRes) {
        return LazyKt.lazy(() -> getResources().getDimensionPixelSize(dimenRes));
    }

    private boolean touchInterceptionEnabled = true;
    private boolean touchInterceptionVertical = true;
    private boolean savedTouchInterceptionEnabled = true;
    private boolean savedTouchInterceptionVertical = true;

    /**
     * Turns the activity's interception of swipes on or off (while a horizontally scrolling view
     * owns the touches); restoreTouchState goes back to the state before the last call.
     */
    public void updateTouchInterception(boolean enabled, boolean vertical) {
        savedTouchInterceptionEnabled = touchInterceptionEnabled;
        savedTouchInterceptionVertical = touchInterceptionVertical;
        touchInterceptionEnabled = enabled;
        touchInterceptionVertical = vertical;
    }

    public void restoreTouchState() {
        touchInterceptionEnabled = savedTouchInterceptionEnabled;
        touchInterceptionVertical = savedTouchInterceptionVertical;
    }

    private flipboard.gui.ToastHelper toastHelper;
    private com.flipboard.bottomsheet.BottomSheetLayout bottomSheetLayout;
    private flipboard.gui.actionbar.FLToolbar toolbar;

    /** The toast this activity shows its messages in, made on first use. */
    public flipboard.gui.ToastHelper getToastHelper() {
        if (toastHelper == null) {
            toastHelper = new flipboard.gui.ToastHelper(this);
        }
        return toastHelper;
    }

    /**
     * The layout sheets are shown in. Made on first use around the views of the content frame,
     * so it covers the activity's layout.
     */
    public com.flipboard.bottomsheet.BottomSheetLayout getBottomSheetLayout() {
        if (bottomSheetLayout == null) {
            android.view.ViewGroup content = findViewById(android.R.id.content);
            bottomSheetLayout = new com.flipboard.bottomsheet.BottomSheetLayout(this);
            while (content.getChildCount() > 0) {
                View child = content.getChildAt(0);
                content.removeViewAt(0);
                bottomSheetLayout.addView(child);
            }
            content.addView(bottomSheetLayout);
        }
        return bottomSheetLayout;
    }

    /** The toolbar set with setToolbar; else the layout's own toolbar (id toolbar), null when it has none. */
    public flipboard.gui.actionbar.FLToolbar getToolbar() {
        return toolbar != null ? toolbar : findViewById(res.ViewIds.toolbar);
    }

    /**
     * The options menus of the activity and its fragments are built on [toolbar]'s menu, anew at
     * each call, as an action bar populates its menu.
     */
    public void setToolbar(flipboard.gui.actionbar.FLToolbar toolbar) {
        this.toolbar = toolbar;
        if (toolbar != null) {
            android.view.Menu menu = toolbar.getMenu();
            menu.clear();
            if (!onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu)
                    || !onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu)) {
                menu.clear();
            }
        }
    }

    /** A builder for the loading dialog this activity shows while work runs. */
    public flipboard.gui.ProgressDialogBuilder createProgressDialogBuilder() {
        return new flipboard.gui.ProgressDialogBuilder(this);
    }

    public flipboard.gui.ProgressDialogBuilder getProgressDialogBuilder() {
        return createProgressDialogBuilder();
    }

    /** Dismisses the loading dialog a ProgressDialogBuilder showed, if any. */
    public void dismissProgressDialog() {
        flipboard.gui.ProgressDialogBuilder.dismiss(this);
    }
    /**
     * Whether this activity takes touches first for its own gestures (such as swipe to go back);
     * screens whose content handles every touch turn it off.
     */
    public boolean interceptTouches = true;

    private boolean bottomSheetEnabled;

    /** Whether this screen shows sheets (share, flip, menus) over its layout. */
    public boolean isBottomSheetEnabled() {
        return bottomSheetEnabled;
    }

    public void setBottomSheetEnabled(boolean enabled) {
        bottomSheetEnabled = enabled;
    }

    /**
     * The root of the activity's content (android.R.id.content).
     */
    public View getContentView2() {
        return findViewById(android.R.id.content);
    }

    /** The most recently created activity that is still alive; null when there is none. */
    public static FlipboardActivity getNewestLiveActivity() {
        for (int i = liveActivities.size() - 1; i >= 0; i--) {
            FlipboardActivity activity = liveActivities.get(i).get();
            if (activity != null && !activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /** Makes the state view model of {@link #getActivityState}; screens with their own return it. */
    public ActivityState createViewModel() {
        return new ViewModelProvider(this).get(ActivityState.class);
    }

    /** The items an issue report about this screen lists; null when the screen shows none. */
    @Nullable
    public List<flipboard.model.FeedItem> getReportItems() {
        return null;
    }

    /** The section this screen shows, if any. */
    @Nullable
    public flipboard.service.Section getCurrentSection() {
        return null;
    }

    /**
     * Hides the status bar while the "fullscreen" setting (in flipboard_settings) is on, and shows
     * it again when it is off.
     */
    public void applyFullscreen() {
        boolean fullscreen = flipboard.service.FlipboardManager.getInstance2().getPreferences().getBoolean("fullscreen", false);
        if (fullscreen) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Shows the dialog unless this screen is already finishing.
     */
    public void showAlertDialogSafely(androidx.appcompat.app.AlertDialog.Builder builder) {
        if (!isFinishing()) {
            builder.show();
        }
    }

    private final Map<Integer, io.reactivex.rxjava3.subjects.PublishSubject<Boolean>> permissionRequests = new HashMap<>();
    private int nextPermissionRequestCode = 0x7000;

    /**
     * Emits once whether {@code permission} is granted, asking the user first when it isn't yet.
     */
    public io.reactivex.rxjava3.core.Observable<Boolean> requestPermission(final String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return io.reactivex.rxjava3.core.Observable.just(true);
        }
        final io.reactivex.rxjava3.subjects.PublishSubject<Boolean> subject = io.reactivex.rxjava3.subjects.PublishSubject.create();
        final int requestCode = nextPermissionRequestCode++;
        permissionRequests.put(requestCode, subject);
        return subject.doOnSubscribe(d -> androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode)).take(1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        io.reactivex.rxjava3.subjects.PublishSubject<Boolean> subject = permissionRequests.remove(requestCode);
        if (subject != null) {
            subject.onNext(grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED);
            subject.onComplete();
        }
    }

    /**
     * False when the user turned animations off in the system settings (animator duration scale 0).
     */
    public boolean isAnimationEnabled() {
        return android.provider.Settings.Global.getFloat(getContentResolver(), android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    /** The view that takes this activity's page flips, or null when no page flips. */
    protected android.view.View flipView;

    public void setFlipView(android.view.View flipView) {
        this.flipView = flipView;
    }
    /** Milliseconds spent resumed over the finished resumes; subclasses may zero it. */
    protected long activeTime;
    /** When the activity was last resumed (System.currentTimeMillis), 0 while paused. */
    protected long resumeTime;

    /** Sets the screen orientation in onCreate: phones stay in portrait; tablets are left free. */
    protected void applyOrientation() {
        if (flipboard.service.FlipboardManager.getInstance().isNotTablet()) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /** Logger shared by the activities. */
    public static final flipboard.util.FlipLogger log = flipboard.util.FlipLogger.getLog("activity");

    /** Shows the dialog unless this screen is already finishing. */
    public void showDialogSafely(android.app.Dialog dialog) {
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /** Dismisses the dialog unless this screen is already finishing (its window may be gone). */
    public void dismissDialogSafely(android.content.DialogInterface dialog) {
        if (!isFinishing()) {
            dialog.dismiss();
        }
    }

    /** Runs once the screen closed as on a back press; screens override it to set their exit transition. */
    protected void onAfterBackPressed() {
    }

    /**
     * Opens the issue report (flipboard.jira.ReportIssueActivity) about this screen: the section and
     * items it shows and a screenshot of it (none when it can't be drawn or saved). Screens that
     * must not be reported override it.
     */
    public void takeScreenshotAndReport(@Nullable flipboard.service.Section section, @Nullable List<flipboard.model.FeedItem> items) {
        android.net.Uri screenshot = null;
        View root = getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            java.io.File file = new java.io.File(getCacheDir(), "report_screenshot.png");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                screenshot = android.net.Uri.fromFile(file);
            } catch (java.io.IOException e) {
                screenshot = null;
            }
        }
        Intent intent = new Intent().setClassName(this, "flipboard.jira.ReportIssueActivity");
        intent.putExtra("extra_current_section_id", section != null ? section.getRemoteId() : null);
        intent.putExtra("extra_items_on_page", items != null ? json.JsonUtil.INSTANCE.toPrettyJson(items) : null);
        intent.putExtra("extra_source_url", items != null && items.size() == 1 ? items.get(0).getSourceURL() : null);
        intent.putExtra("extra_screenshot_uri", screenshot);
        startActivity(intent);
    }

    /** For a subclass that may commit fragment transactions again before onResumeFragments, e.g. in onNewIntent. */
    protected void setFragmentsResumed(boolean fragmentsResumed) {
        this.fragmentsResumed = fragmentsResumed;
    }
}
