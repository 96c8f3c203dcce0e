/*
 * Follows one touch gesture from its down event, adding up raw movement until onMove reports a
 * horizontal drag fast enough to count as a fling. Too much vertical travel, or a hold of half a
 * second without a fling, cancels it for the rest of the gesture. Thresholds come from the
 * platform touch slop and the screen density, cached in statics that all trackers share and that
 * the first construction fills in. Each new tracker registers itself as the shared manager's
 * current touch.
 */
package app.startup;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import flipboard.service.FlipboardManager;

/**
 * MotionEvent tracker for horizontal swipes and flings.
 */
public class SwipeTracker {
    /**
     * Computed once from the touch slop: with a slop of 8 px, a swipe needs 40 px and cancelling
     * takes 24 px.
     */
    private static int swipeDistance;
    private static int cancelDistance;
    private static int touchSlop;
    private static int minFlingPx;
    private static float density;

    private final boolean trackHorizontal;
    public boolean canFling;
    private final long downTime;
    /**
     * Once set, onMove returns false for the rest of the gesture.
     */
    private boolean cancelled;
    // Raw positions.
    private float startX;
    private float lastX;
    private float lastY;
    // Accumulated deltas; the horizontal one is RTL-adjusted.
    private float totalDeltaY;
    private float totalDeltaX;
    public boolean flung;
    public int activePointer;

    public SwipeTracker(MotionEvent downEvent, boolean trackHorizontal, boolean canFling) {
        this.trackHorizontal = trackHorizontal;
        this.canFling = canFling;
        downTime = downEvent.getEventTime();
        Context context = FlipboardManager.getInstance2().getApplicationContext2();
        startX = downEvent.getRawX();
        lastX = downEvent.getRawX();
        lastY = downEvent.getRawY();
        // Registers this tracker with the shared manager as the current touch.
        FlipboardManager.getInstance2().setCurrentTouch(this);

        if (swipeDistance == 0) {
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            swipeDistance = touchSlop * 5;
            cancelDistance = touchSlop * 3;
            density = context.getResources().getDisplayMetrics().density;
            minFlingPx = (int) (density * 40);
        }
    }

    /**
     * Analyzes given MotionEvent in relation to the old MotionEvent to determine a swipe or a fling.
     */
    public boolean onMove(MotionEvent moveEvent) {
        if (cancelled) {
            return false;
        }
        float previousY = lastY;
        float previousX = lastX;
        lastX = moveEvent.getRawX();
        lastY = moveEvent.getRawY();

        totalDeltaY += lastY - previousY;
        // In right-to-left layouts the sign is mirrored, so positive totalDeltaX means leftward
        // movement there and rightward movement otherwise.
        if (FlipboardUiUtils.isRtlLayoutEnabled()) {
            totalDeltaX += previousX - lastX;
        } else {
            totalDeltaX += lastX - previousX;
        }
        if (trackHorizontal) {
            // Returns false without cancelling, so later single-pointer moves are still tracked.
            if (moveEvent.getPointerCount() > 1) {
                // Disable horizontal swipes for multi-touch.
                return false;
            }

            if (Math.abs(totalDeltaY) >= cancelDistance) {
                // Too much vertical movement, cancel the swipe detection:
                cancelled = true;
                return false;
            }

            long timeDelta = moveEvent.getEventTime() - downTime;

            // Only drags in the positive direction can pass this check; a drag the other way never
            // reaches it, however long.
            if (totalDeltaX < swipeDistance) {
                return false;
            }

            // Example: density 2 and totalDeltaX 45 give deltaPx 90; after 100 ms that is 900 per
            // second, above the 850 cutoff. A timeDelta of zero gives an infinite float quotient,
            // which the int cast turns into Integer.MAX_VALUE.
            int deltaPx = (int) (density * totalDeltaX + 0.5);
            int pixelsPerSecond = (int) (Math.abs((float) deltaPx / timeDelta) * 1000);

            if (canFling && pixelsPerSecond >= 850) {
                // Quick fling.
                flung = true;
                return true;
            } else {
                // Stop tracking once the finger has been held down for 1/2 second.
                if (timeDelta >= 500) {
                    cancelled = true;
                    return false;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Compares absolute travel on both axes with cancelDistance, so, unlike onMove, a drag in
     * either direction counts.
     */
    public boolean hasMoved() {
        return Math.abs(totalDeltaX) > cancelDistance || Math.abs(totalDeltaY) > cancelDistance;
    }
}
