/*
 * Builds a Material snackbar from the stored settings only when SnackbarManager calls show, and
 * passes its life steps to the EventListener.
 */
package com.nispok.snackbar;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

/**
 * Stand-in for the nispok snackbar library (not served here): the same builder, shown as a
 * Material snackbar over the view it is attached to. Colors are color resource ids.
 */
public class Snackbar {
    public enum Duration {
        LENGTH_SHORT(com.google.android.material.snackbar.Snackbar.LENGTH_SHORT),
        LENGTH_LONG(com.google.android.material.snackbar.Snackbar.LENGTH_LONG),
        LENGTH_INDEFINITE(com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE);

        final int materialDuration;

        Duration(int materialDuration) {
            this.materialDuration = materialDuration;
        }
    }

    private final Context context;
    private Duration duration = Duration.LENGTH_LONG;
    private int backgroundColor;
    private int text;
    private int textColor;
    private Typeface textTypeface;
    private int actionLabel;
    private int actionColor;
    private Typeface actionTypeface;
    private ActionClickListener actionListener;
    private EventListener eventListener;
    private View anchor;
    private boolean dismissible = true;
    private com.google.android.material.snackbar.Snackbar shown;

    private Snackbar(Context context) {
        this.context = context;
    }

    public static Snackbar with(Context context) {
        return new Snackbar(context);
    }

    public Snackbar duration(Duration duration) {
        this.duration = duration;
        return this;
    }

    public Snackbar backgroundColor(int colorRes) {
        this.backgroundColor = colorRes;
        return this;
    }

    public Snackbar text(int resId) {
        this.text = resId;
        return this;
    }

    public Snackbar textColor(int colorRes) {
        this.textColor = colorRes;
        return this;
    }

    public Snackbar textTypeface(Typeface typeface) {
        this.textTypeface = typeface;
        return this;
    }

    public Snackbar actionLabel(int resId) {
        this.actionLabel = resId;
        return this;
    }

    public Snackbar actionColor(int colorRes) {
        this.actionColor = colorRes;
        return this;
    }

    public Snackbar actionTypeface(Typeface typeface) {
        this.actionTypeface = typeface;
        return this;
    }

    public Snackbar actionListener(ActionClickListener listener) {
        this.actionListener = listener;
        return this;
    }

    public Snackbar eventListener(EventListener listener) {
        this.eventListener = listener;
        return this;
    }

    public Snackbar attachToListView(AbsListView listView) {
        this.anchor = listView;
        return this;
    }

    /** With false, a swipe does not dismiss it. */
    public Snackbar dismissible(boolean dismissible) {
        this.dismissible = dismissible;
        return this;
    }

    public void dismiss() {
        if (shown != null) {
            shown.dismiss();
        }
    }

    void dismissByReplace() {
        if (eventListener != null) {
            eventListener.onDismissByReplace(this);
        }
        dismiss();
    }

    void show(boolean byReplace) {
        // This stub shows nothing, and fires no event, unless a list view was set through
        // attachToListView; the nispok library shows a snackbar in the activity's window without
        // one.
        if (anchor == null) {
            return;
        }
        final Snackbar snackbar = this;
        shown = com.google.android.material.snackbar.Snackbar.make(anchor, context.getString(text), duration.materialDuration);
        if (backgroundColor != 0) {
            shown.setBackgroundTint(ContextCompat.getColor(context, backgroundColor));
        }
        if (textColor != 0) {
            shown.setTextColor(ContextCompat.getColor(context, textColor));
        }
        TextView textView = shown.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (textView != null && textTypeface != null) {
            textView.setTypeface(textTypeface);
        }
        if (actionLabel != 0) {
            shown.setAction(actionLabel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onActionClicked(snackbar);
                    }
                }
            });
            if (actionColor != 0) {
                shown.setActionTextColor(ContextCompat.getColor(context, actionColor));
            }
            TextView actionView = shown.getView().findViewById(com.google.android.material.R.id.snackbar_action);
            if (actionView != null && actionTypeface != null) {
                actionView.setTypeface(actionTypeface);
            }
        }
        if (!dismissible) {
            shown.setBehavior(new BaseTransientBottomBar.Behavior() {
                @Override
                public boolean canSwipeDismissView(View child) {
                    return false;
                }
            });
        }
        shown.addCallback(new BaseTransientBottomBar.BaseCallback<com.google.android.material.snackbar.Snackbar>() {
            @Override
            public void onShown(com.google.android.material.snackbar.Snackbar transientBottomBar) {
                if (eventListener != null) {
                    eventListener.onShown(snackbar);
                }
            }

            @Override
            public void onDismissed(com.google.android.material.snackbar.Snackbar transientBottomBar, int event) {
                if (eventListener != null) {
                    // Both steps fire together once the Material snackbar is gone, whereas the
                    // nispok library calls onDismiss as the hide starts and onDismissed when it
                    // ends.
                    eventListener.onDismiss(snackbar);
                    eventListener.onDismissed(snackbar);
                }
            }
        });
        if (eventListener != null) {
            if (byReplace) {
                eventListener.onShowByReplace(this);
            } else {
                eventListener.onShow(this);
            }
        }
        shown.show();
    }
}
