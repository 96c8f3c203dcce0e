/*
 * Reports a fragment's page visibility by calling PageVisibility.update on its view, true when
 * resumed and false when paused, with a debug log for each transition. Lifecycle callbacks report
 * only while trackingEnabled is set and any parent fragment is user-visible; setUserVisibleHint
 * reports at once if already resumed and then stores the hint as trackingEnabled.
 */
package flipboard.activities;

import android.view.View;

import androidx.fragment.app.Fragment;

import flipboard.util.FlipLogger;


/**
 * Fragment that tracks page views.
 */
public abstract class PageTrackingFragment extends BaseFragment {
    private static final FlipLogger logger = FlipLogger.getLog("pages");
    /**
     * Taken from the runtime class, so logs name the concrete subclass.
     */
    private final String className = getClass().getSimpleName();

    private boolean trackingEnabled = true;

    public void markResumed(boolean triggeredByLifecycle) {
        logger.debug("> %s , isResuming: %s", className, triggeredByLifecycle);
        View v = getView();
        if (v != null) {
            PageVisibility.update(v, true);
        }
    }

    public void markPaused(boolean triggeredByLifecycle) {
        logger.debug("  %s < , isPausing: %s", className, triggeredByLifecycle);
        View v = getView();
        if (v != null) {
            PageVisibility.update(v, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Fragment parent = getParentFragment();
        if (trackingEnabled && (parent == null || parent.getUserVisibleHint())) {
            markPaused(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Fragment parent = getParentFragment();
        if (trackingEnabled && (parent == null || parent.getUserVisibleHint())) {
            markResumed(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (isResumed()) {
            if (visible) {
                markResumed(false);
            } else {
                markPaused(false);
            }
        }
        // Stored after the immediate report so, for example, a hidden fragment that was just
        // marked paused is not paused again by onPause.
        trackingEnabled = visible;
    }
}
