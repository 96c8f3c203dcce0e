/*
 * Progress dialog that shows a message, a white-tinted spinner and an optional close button, and
 * can be cancelled with the back key. show() hops to the main thread and then positions the
 * window. By default the window is raised by a quarter of the display height, unless a subclass
 * has set yOffset, xOffset or gravity.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.ColorUtils;

import flipboard.service.FlipboardManager;
import flipboard.util.FlipLogger;

import res.LayoutIds;
import res.Styles;
import res.ViewIds;

public class LoadingDialog extends Dialog {
    /**
     * -1 means unset for all three, so -1 itself cannot be chosen as a real offset or gravity.
     */
    protected int yOffset = -1;
    protected int xOffset = -1;
    protected int gravity = -1;
    private final ImageButton closeButton;

    public LoadingDialog(Activity activity, int messageResourceId) {
        this(activity, activity.getResources().getString(messageResourceId));
    }

    public LoadingDialog(Activity activity, String message) {
        super(activity, Styles.LOADING_DIALOG);
        setContentView(LayoutIds.LOADING_DIALOG);

        // The view must be found before setMessage, which writes to it; the field is declared
        // further down but assigned here.
        messageView = (TextView) findViewById(ViewIds.MESSAGE);
        setMessage(message);

        closeButton = (ImageButton) findViewById(ViewIds.CLOSE_BUTTON);
        final ProgressBar progressBar = (ProgressBar) findViewById(ViewIds.PROGRESS_BAR);
        progressBar.getIndeterminateDrawable().setColorFilter(ColorUtils.createColorFilter(Color.WHITE));
        setCancelable(true); // Can dismiss with back button
    }

    private final TextView messageView;

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Close performs a cancel, so it runs the same cancel path as the back key.
     */
    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    @Override
    public void show() {
        FlipboardManager.getInstance().runOnMainThreadNow(new Runnable() {
            @Override
            public void run() {
                try {
                    LoadingDialog.super.show();
                    // The attributes are read after super.show(), once the window is attached.
                    final WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    if (yOffset == -1) {
                        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                        Display defaultDisplay = wm.getDefaultDisplay();
                        // Example: on a display 1920 pixels tall, y becomes -480, moving the
                        // dialog up from its gravity position.
                        attrs.y = -defaultDisplay.getHeight() / 4;
                    } else {
                        attrs.y = yOffset;
                    }
                    if (xOffset != -1) {
                        attrs.x = xOffset;
                    }
                    if (gravity != -1) {
                        attrs.gravity = gravity;
                    }
                    getWindow().setAttributes(attrs);
                } catch (IllegalStateException | WindowManager.BadTokenException ex) {
                    // Either exception ends the attempt: it is logged at debug level, and the
                    // dialog stays hidden or keeps its default position.
                    FlipLogger.main.debug(ex);
                }
            }
        });
    }
}
