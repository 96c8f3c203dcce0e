/*
 * Provides a text view that picks its typeface from a custom attribute or from android:textStyle
 * and applies the app's paint settings. Text that carries spans gets a link touch listener when it
 * is set, and updateSpanColors recolours color-settable spans for a highlighted or normal state.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import dk.StringUtils;

import flipboard.service.FlipboardManager;

import app.startup.SpannableTextUtils;

import res.ColorIds;
import res.SocialLoginUtil;

/**
 * TextView that always loads one of our standard typefaces.
 */
public class FLTextView extends AppCompatTextView implements CoverTextView {
    /**
     * Built from code with no attributes: uses the normal typeface and skips the paint
     * configuration the other constructors apply.
     */
    public FLTextView(final Context context) {
        super(context);
        setTypeface(FlipboardManager.getInstance2().getNormalTypeface());
    }

    public FLTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        loadTypeface(attrs);
        if (!isInEditMode()) {
            StringUtils.configurePaint(context, getPaint());
        }
    }

    public FLTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTypeface(attrs);
        if (!isInEditMode()) {
            StringUtils.configurePaint(context, getPaint());
        }
    }

    /**
     * The custom typeface attribute wins; otherwise textStyle 0x1 or 0x3 selects bold and anything
     * else, including no textStyle, selects normal.
     */
    private void loadTypeface(final AttributeSet attrs) {
        String typeface;
        final TypedArray a = getContext().obtainStyledAttributes(attrs, SocialLoginUtil.typefaceAttrs);
        typeface = a.getString(SocialLoginUtil.typefaceAttrsTypeface);
        a.recycle();

        if (typeface == null) {
            final String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
            if (textStyle != null && (textStyle.equals("0x1") || textStyle.equals("0x3"))) {
                // bold or bold-italic
                typeface = "bold";
            } else {
                // any other style
                typeface = "normal";
            }
        }
        // The lookup uses the app's manager, so it is skipped in the layout editor.
        if (!isInEditMode()) {
            setTypeface(FlipboardManager.getInstance2().getTypefaceByName(typeface));
        }
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        // Any span of any type, not only links, installs the link touch listener; TextView routes
        // its other setText overloads through this one.
        if (text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), Object.class).length > 0) {
            SpannableTextUtils.setLinkTouchListener(this);
        }
        super.setText(text, type);
    }

    public void setTextSizeWithUnit(final int textSizeUnit, final int sizeInPixels) {
        super.setTextSize(textSizeUnit, sizeInPixels);
    }

    public void updateSpanColors(final boolean highlighted) {
        // The highlighted or normal link colour is resolved on each call.
        final int linkColor = ContextCompat.getColor(getContext(), highlighted ? ColorIds.highlightedLinkColor : ColorIds.linkColor);
        final CharSequence charSequence = getText();
        if (charSequence instanceof Spanned) {
            final Spanned span = (Spanned) charSequence;
            final SpannableTextUtils.TextColorSettable[] coloredSpans = span.getSpans(0, span.length(), SpannableTextUtils.TextColorSettable.class);
            if (coloredSpans.length != 0) {
                for (final SpannableTextUtils.TextColorSettable s : coloredSpans) {
                    // Spans are changed in place, which does not redraw the text by itself, hence
                    // the postInvalidate call after the loop.
                    s.setTextColor(linkColor);
                }
                postInvalidate();
            }
        }
    }
}
