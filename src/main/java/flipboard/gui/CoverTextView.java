package flipboard.gui;

import android.view.View;

/**
 * A text view of a cover or drawer row: what holders set on it, whichever view class it is.
 */
public interface CoverTextView {
    void setText(CharSequence text);

    void setTextColor(int color);

    void setVisibility(int visibility);

    void setOnClickListener(View.OnClickListener listener);
}
