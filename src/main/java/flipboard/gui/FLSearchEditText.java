/*
 * Provides an editable text field that can show a clear icon at its end, which empties the field
 * when tapped. Layout attributes pick the typeface, whether the clear button is enabled and which
 * icon set it uses. A text watcher re-runs updateClearIcon on every edit, so the icon appears only
 * while there is text. The view registers itself as its own touch listener to hit-test the icon,
 * then hands each event to the listener a caller supplied through setOnTouchListener.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;

import dk.StringUtils;

import flipboard.service.FlipboardManager;

import res.DrawableIds;
import res.SocialLoginUtil;
import res.StringIds;

/**
 * EditText that shows an "x" icon to allow clearing text with a single tap.
 */
public class FLSearchEditText extends AppCompatEditText implements View.OnTouchListener, CoverTextView {
    /**
     * Equals 11dp converted to pixels; it is both the gap before the clear icon and extra height
     * added to the icon's vertical hit band in onTouch.
     */
    private final int iconPadding;
    /**
     * Loaded once, on the first call to updateDrawables, so a later change to useAltIcons does not
     * swap the icons already loaded.
     */
    private Drawable clearIcon;
    private Drawable activeClearIcon;
    private boolean useAltIcons;
    private boolean showClearButton;
    /**
     * Caller-supplied listener; the overridden setOnTouchListener stores it here so this view
     * stays the listener actually registered with the framework.
     */
    private OnTouchListener touchListener;

    public FLSearchEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        iconPadding = StringUtils.dpToPx(11, getContext());
        init(context, attrs);
    }

    /**
     * Both icons get square bounds from the normal icon's intrinsic height. Only the end (right)
     * compound drawable is replaced; the start, top and bottom drawables are kept.
     */
    private void updateDrawables(final boolean active) {
        if (clearIcon == null) {
            clearIcon = ResourcesCompat.getDrawable(getResources(), useAltIcons ? DrawableIds.clearIconAlt : DrawableIds.clearIcon, null);
            final int size = clearIcon.getIntrinsicHeight();
            clearIcon.setBounds(0, 0, size, size);
            activeClearIcon = ResourcesCompat.getDrawable(getResources(), useAltIcons ? DrawableIds.clearIconAltActive : DrawableIds.clearIconActive, null);
            activeClearIcon.setBounds(0, 0, size, size);
        }
        setCompoundDrawablePadding(iconPadding);
        final Drawable[] pair = getCompoundDrawables();
        setCompoundDrawables(pair[0], pair[1], active ? activeClearIcon : clearIcon, pair[3]);
    }

    /**
     * parseAttributes must run before updateClearIcon because it sets showClearButton; with null
     * attrs the flag stays false and no icon is ever shown.
     */
    private void init(final Context context, final AttributeSet attrs) {
        StringUtils.configurePaint(context, getPaint());
        if (attrs != null) {
            parseAttributes(context, attrs);
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }
        });

        // Goes to super because this class's setOnTouchListener only stores the listener without
        // registering it.
        super.setOnTouchListener(this);

        updateClearIcon();
        // Only when the layout set no IME action id is the keyboard action labelled as a search
        // action.
        if (getImeActionId() == EditorInfo.IME_NULL) {
            setImeActionLabel(getResources().getString(StringIds.searchActionLabel), EditorInfo.IME_ACTION_SEARCH);
        }
    }

    private void parseAttributes(final Context context, final AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, SocialLoginUtil.typefaceAttrs);
        String typeface = a.getString(SocialLoginUtil.typefaceAttrsTypeface);
        if (typeface == null) {
            if (attrs != null) {
                final String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                // Raw textStyle values 0x1 (bold) and 0x3 (bold|italic) both map to the bold
                // typeface; any other value maps to normal.
                if (textStyle != null && (textStyle.equals("0x1") || textStyle.equals("0x3"))) {
                    typeface = "bold";
                } else {
                    typeface = "normal";
                }
            } else {
                typeface = "normal";
            }
        }
        // The typeface lookup goes through the app's manager, so it is skipped in the layout
        // editor.
        if (!isInEditMode()) {
            setTypeface(FlipboardManager.getInstance2().getTypefaceByName(typeface));
        }
        a.recycle();

        final TypedArray arr = context.obtainStyledAttributes(attrs, SocialLoginUtil.searchEditTextAttrs);
        useAltIcons = arr.getBoolean(SocialLoginUtil.searchEditTextAttrsAltIcons, false);
        showClearButton = arr.getBoolean(SocialLoginUtil.searchEditTextAttrsClearButton, false);
        arr.recycle();
    }

    /**
     * Sync the view's state with its new text.
     */
    void updateClearIcon() {
        // Empty text removes the icon; non-empty text shows the inactive icon, which also resets
        // the pressed look left by ACTION_DOWN.
        if (showClearButton) {
            if (getText().toString().equals("")) {
                hideClearIcon();
            } else {
                updateDrawables(false);
            }
        }
    }

    private void hideClearIcon() {
        final Drawable[] pair = getCompoundDrawables();
        setCompoundDrawables(pair[0], pair[1], null, pair[3]);
    }

    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.getAction();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setKeyBoardCloseListener(final KeyBoardCloseListener listener) {
    }

    /**
     * Shows the active clear icon when it is pressed and clears the text when it is released,
     * then forwards the event to the external touch listener.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        boolean consumed = false;
        final Drawable clear = getCompoundDrawables()[2];
        if (clear != null) {
            // The hit area is the strip inside the right padding as wide as the icon, vertically
            // centred. Example: height 100, icon 24, padding 11 gives (100-35)/2=32 and 135/2=67,
            // so y must lie strictly between 32 and 67.
            if (event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth() &&
                    (event.getY() > (getHeight() - clearIcon.getIntrinsicHeight() - iconPadding) / 2 &&
                            event.getY() < (getHeight() + clearIcon.getIntrinsicHeight() + iconPadding) / 2)) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    updateDrawables(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Emptying the text fires the text watcher, which hides the icon through
                    // updateClearIcon.
                    setText("");
                }
            }
        }
        // Returns true only when the external listener consumed the event; otherwise false lets
        // the EditText's own touch handling (cursor, focus) continue.
        if (touchListener != null && touchListener.onTouch(v, event)) {
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void setOnTouchListener(final OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public interface KeyBoardCloseListener {
    }
}
