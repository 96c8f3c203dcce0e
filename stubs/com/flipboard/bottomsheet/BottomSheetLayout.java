package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for Flipboard's bottomsheet library (com.flipboard:bottomsheet-core), which Maven
 * Central doesn't serve: only the members the app calls, without the drag and the animations.
 *
 * A layout whose first child is the content; showWithSheetView adds a sheet at the bottom, over a
 * dim, first peeked (showing peekSheetTranslation pixels of it) or, when it is no taller than
 * that, expanded. A tap above the sheet or the back key dismisses it.
 */
public class BottomSheetLayout extends FrameLayout {

    public enum State {
        HIDDEN,
        PREPARING,
        PEEKED,
        EXPANDED
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private static final ViewTransformer IDENTITY_TRANSFORMER = new BaseViewTransformer() {
        @Override
        public void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view) {
        }
    };

    private final CopyOnWriteArraySet<OnSheetStateChangeListener> stateListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<OnSheetDismissedListener> dismissedListeners = new CopyOnWriteArraySet<>();
    private State state = State.HIDDEN;
    private View sheetView;
    private View dimView;
    /** Negative: not set, the peek is two thirds of the layout's height. */
    private float peekSheetTranslation = -1;
    private float sheetTranslation;
    private boolean shouldDimContentView = true;
    private ViewTransformer defaultViewTransformer = IDENTITY_TRANSFORMER;
    private ViewTransformer viewTransformer;
    /** The listener given with the sheet being shown; called once, when that sheet goes. */
    private OnSheetDismissedListener sheetDismissedListener;

    public BottomSheetLayout(Context context) {
        super(context);
        init();
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        dimView = new View(getContext());
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0);
        setFocusableInTouchMode(true);
    }

    public void showWithSheetView(View sheetView) {
        showWithSheetView(sheetView, null, null);
    }

    public void showWithSheetView(View sheetView, ViewTransformer viewTransformer) {
        showWithSheetView(sheetView, viewTransformer, null);
    }

    /**
     * A sheet already showing is dismissed first. The new one settles (peeked or expanded) once
     * the layout has measured it.
     */
    public void showWithSheetView(final View sheetView, ViewTransformer viewTransformer, OnSheetDismissedListener onSheetDismissedListener) {
        if (state != State.HIDDEN) {
            dismissSheet();
        }
        this.viewTransformer = viewTransformer;
        this.sheetDismissedListener = onSheetDismissedListener;
        this.sheetView = sheetView;
        ViewGroup.LayoutParams params = sheetView.getLayoutParams();
        LayoutParams sheetParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                params != null ? params.height : LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        super.addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        super.addView(sheetView, sheetParams);
        // Hidden below the bottom edge until it has a height.
        sheetView.setTranslationY(getHeight());
        setState(State.PREPARING);
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                if (BottomSheetLayout.this.sheetView == sheetView && state == State.PREPARING) {
                    float peek = getPeekSheetTranslation();
                    if (peek <= 0 || peek >= getMaxSheetTranslation()) {
                        expandSheet();
                    } else {
                        peekSheet();
                    }
                }
                return true;
            }
        });
        requestFocus();
    }

    public void expandSheet() {
        if (sheetView == null) {
            return;
        }
        setSheetTranslation(getMaxSheetTranslation());
        setState(State.EXPANDED);
    }

    public void peekSheet() {
        if (sheetView == null) {
            return;
        }
        setSheetTranslation(Math.min(getPeekSheetTranslation(), getMaxSheetTranslation()));
        setState(State.PEEKED);
    }

    /**
     * Removes the sheet and calls the dismissed listeners: the one given with the sheet, then the
     * added ones. Nothing happens when no sheet is showing.
     */
    public void dismissSheet() {
        if (state == State.HIDDEN || sheetView == null) {
            return;
        }
        setSheetTranslation(0);
        super.removeView(sheetView);
        super.removeView(dimView);
        sheetView = null;
        OnSheetDismissedListener onceListener = sheetDismissedListener;
        sheetDismissedListener = null;
        viewTransformer = null;
        setState(State.HIDDEN);
        if (onceListener != null) {
            onceListener.onDismissed(this);
        }
        for (OnSheetDismissedListener listener : dismissedListeners) {
            listener.onDismissed(this);
        }
    }

    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    public State getState() {
        return state;
    }

    public View getSheetView() {
        return sheetView;
    }

    /** The first child, the one the layout file put in it; null when it has none. */
    public View getContentView() {
        View first = getChildCount() > 0 ? getChildAt(0) : null;
        return first == dimView || first == sheetView ? null : first;
    }

    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
    }

    public float getPeekSheetTranslation() {
        return peekSheetTranslation < 0 ? getHeight() * 2f / 3f : peekSheetTranslation;
    }

    /** The sheet's height, at most the layout's. */
    public float getMaxSheetTranslation() {
        if (sheetView == null) {
            return 0;
        }
        return Math.min(sheetView.getHeight(), getHeight());
    }

    public void setDefaultViewTransformer(ViewTransformer defaultViewTransformer) {
        this.defaultViewTransformer = defaultViewTransformer;
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.remove(listener);
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }

    private void setState(State newState) {
        if (state != newState) {
            state = newState;
            for (OnSheetStateChangeListener listener : stateListeners) {
                listener.onSheetStateChanged(newState);
            }
        }
    }

    private void setSheetTranslation(float translation) {
        sheetTranslation = translation;
        if (sheetView != null) {
            sheetView.setTranslationY(sheetView.getHeight() - translation);
        }
        ViewTransformer transformer = viewTransformer != null ? viewTransformer : defaultViewTransformer;
        View contentView = getContentView();
        float dimAlpha = 0;
        if (transformer != null) {
            transformer.transformView(translation, getMaxSheetTranslation(), getPeekSheetTranslation(), this, contentView);
            if (shouldDimContentView) {
                dimAlpha = transformer.getDimAlpha(translation, getMaxSheetTranslation(), getPeekSheetTranslation(), this, contentView);
            }
        }
        dimView.setAlpha(dimAlpha);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touches on the sheet go to the sheet; the rest are this layout's while a sheet shows.
        return isSheetShowing() && ev.getY() < getHeight() - sheetTranslation;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isSheetShowing()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < getHeight() - sheetTranslation) {
            dismissSheet();
        }
        return true;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isSheetShowing()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dismissSheet();
            }
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
