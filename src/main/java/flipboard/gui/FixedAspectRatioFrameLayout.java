/*
 * Provides a FrameLayout that sizes itself to a width/height ratio, optionally capped by maximum
 * width and height, all read from layout attributes. onMeasure applies the caps, shrinks one side
 * to fit the ratio and measures the children at the exact result.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import res.SocialLoginUtil;

/**
 * FrameLayout that forces itself to have a fixed aspect ratio.
 */
public class FixedAspectRatioFrameLayout extends FrameLayout {

    /**
     * The aspect ratio, specified as width / height.
     */
    public float aspectRatio = 1F;

    /**
     * -1 means no cap; otherwise a pixel limit applied in onMeasure.
     */
    private int maxHeight = -1;
    private int maxWidth = -1;

    public FixedAspectRatioFrameLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
        loadAttributes(attrs);
    }

    public FixedAspectRatioFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
    }

    private void loadAttributes(final AttributeSet attrs) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, SocialLoginUtil.aspectRatioLayoutAttrs);
        // With base 1, a fraction attribute is read as a plain ratio, so 50% gives 0.5; a missing
        // attribute gives 1 (square).
        aspectRatio = a.getFraction(SocialLoginUtil.aspectRatioLayoutAttrsRatio, 1, 1, 1F);
        maxHeight = a.getDimensionPixelSize(SocialLoginUtil.aspectRatioLayoutAttrsMaxHeight, -1);
        maxWidth = a.getDimensionPixelSize(SocialLoginUtil.aspectRatioLayoutAttrsMaxWidth, -1);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A cap also applies under UNSPECIFIED, whose size carries no real limit.
        if (maxWidth > -1 && (width > maxWidth || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)) {
            width = maxWidth;
        }
        if (maxHeight > -1 && (height > maxHeight || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)) {
            height = maxHeight;
        }
        // When one side is zero it is derived from the other; when both are zero the result stays
        // 0 by 0.
        if (width <= 0) {
            if (height > 0) {
                width = (int) (height * aspectRatio);
            }
        } else {
            if (height <= 0) {
                height = (int) (width / aspectRatio);
            } else {
                final float measuredAspectRatio = (float) width / (float) height;
                // The larger side shrinks to fit. Ratio 1.5 with 300x300: measured 1.0 is smaller,
                // so height becomes 200. With 600x300: measured 2.0 is larger, so width becomes
                // 450.
                if (aspectRatio > measuredAspectRatio) {
                    height = (int) (width / aspectRatio);
                } else if (aspectRatio < measuredAspectRatio) {
                    width = (int) (height * aspectRatio);
                }
            }
        }
        // Children are always measured against an exact size, whatever the parent's modes were.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void setAspectRatio(final float aspectRatio) {
        // Relayout is requested only when the value actually changes.
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

}
