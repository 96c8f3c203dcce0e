package app.startup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;

/**
 * Allows a {@link View} to scale down and up, simulating a pressing action, driven by a {@link android.view.MotionEvent}
 * <p></p>When an {@code ACTION_UP} or {@code ACTION_CANCEL} event is received while animating down, scaling back up
 * waits until that animation ends.
 */
public class PressScaleHelper {
    private final View view;
    private final float pressScale;
    private final long duration;
    // Are we currently animating?
    boolean animating = false;
    // Set when a release arrives while animating down, so the scale-up runs once that animation ends.
    boolean releasePending = false;


    public PressScaleHelper(View view, float pressScale, long duration) {
        this.view = view;
        this.pressScale = pressScale;
        this.duration = duration;
    }

    /**
     * A new press restarts the scale-down from the view's current scale.
     */
    private void animateDown() {
        animating = true;
        releasePending = false;
        view.animate()
                .scaleX(pressScale)
                .scaleY(pressScale)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                        // A deferred release is handled here, so the view always reaches
                        // pressScale before growing back.
                        if (releasePending) {
                            releasePending = false;
                            animateUp();
                        }
                    }
                });
    }

    void animateUp() {
        view.animate()
                .scaleX(1)
                .scaleY(1)
                .setDuration(duration);

    }

    /**
     * Handles a {@code MotionEvent} and scales {@code view} if necessary.
     */
    public void handleTouch(MotionEvent event) {
        // Events other than down, up and cancel are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                animateDown();
                break;
            case MotionEvent.ACTION_UP:
                //$FALL-THROUGH$
            case MotionEvent.ACTION_CANCEL:
                // A release during the scale-down is deferred until it ends. Otherwise the view
                // grows back at once.
                if (animating) {
                    releasePending = true;
                } else {
                    animateUp();
                }
        }
    }
}
