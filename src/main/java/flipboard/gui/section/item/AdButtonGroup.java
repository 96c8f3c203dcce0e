/*
 * Lays out a horizontal row of ad call-to-action buttons, optionally over a full-size gradient
 * backdrop, and draws a rounded outline around each button. setButtons rebuilds the button
 * children from an Ad.ButtonInfo. It records each button's color in buttonColors at the same index
 * as its view in buttonViews, and dispatchDraw, onMeasure and onLayout all walk these two lists
 * together. A button click logs the ad click, then either opens the ad's video fullscreen or opens
 * the button's URL. The click handler reads the ad and video info last stored by setVideoInfo.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.service.AdManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import app.startup.VideoIntents;

import res.DimenRes;
import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

public class AdButtonGroup extends ViewGroup {
    private final View backgroundView;
    /**
     * Scratch rectangle reused for every outline drawn in dispatchDraw, so drawing allocates no
     * new rectangles.
     */
    private final RectF bounds = new RectF();
    /**
     * Button colors, index-aligned with buttonViews; dispatchDraw reads both lists at the same
     * index, so they must always be added and cleared together.
     */
    private final List<Integer> buttonColors = new ArrayList<>(2);
    private final List<View> buttonViews = new ArrayList<>(2);
    private final int cornerRadius;
    private final Paint paint = new Paint();
    private final int spacing;

    public AdButtonGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdButtonGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The shared paint strokes outlines only; its color and alpha are reset per button in
        // dispatchDraw.
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setAntiAlias(true);
        this.paint.setStrokeWidth(getResources().getDimensionPixelSize(DimenRes.ad_button_stroke_width));
        this.cornerRadius = getResources().getDimensionPixelSize(DimenRes.ad_button_corner_radius);
        this.spacing = getResources().getDimensionPixelSize(DimenRes.ad_button_spacing);
        // The gradient child is added before any button, so it draws first and stays beneath them;
        // setButtons never removes it.
        this.backgroundView = new View(context);
        this.backgroundView.setLayoutParams(new LayoutParams(-1, -1));
        this.backgroundView.setBackgroundResource(DrawableIds.ad_button_gradient);
        addView(this.backgroundView);
    }

    /**
     * Inflates one button, shows its icon only when icon_url is set, and uses the button color for
     * an opaque label and a translucent pressed-state fill.
     */
    private View createButtonView(final Section section, final Ad.Button button, final List<String> clickTrackingUrls) {
        View view = View.inflate(getContext(), LayoutIds.ad_button, null);
        final FLMediaView flMediaView = (FLMediaView) view.findViewById(ViewIds.image);
        final TextView textView = (TextView) view.findViewById(ViewIds.ad_button_text);
        if (button.icon_url != null) {
            ImageLoader.createRequestFactory(getContext()).fromUrl(button.icon_url).intoMediaView(flMediaView);
        } else {
            flMediaView.setVisibility(8);
        }
        int color = button.getColor();
        // Alpha is forced to 255 so the label is opaque whatever alpha getColor carries, e.g.
        // 0x80FF0000 becomes 0xFFFF0000.
        textView.setTextColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
        textView.setText(button.text);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is logged first. If the button supports video and video info exists,
                // the URL branch never runs, so with a null video url the tap only logs.
                AdManager.logAdClick(button.click_value, clickTrackingUrls, AdButtonGroup.this.ad, false);
                if (button.video_supported && AdButtonGroup.this.videoInfo != null) {
                    if (AdButtonGroup.this.videoInfo.url != null) {
                        VideoIntents.openFullscreenVideo(AdButtonGroup.this.getContext(), AdButtonGroup.this.videoInfo, section);
                        return;
                    }
                    return;
                }
                AdManager.openAdUrl((FlipboardActivity) AdButtonGroup.this.getContext(), section, AdButtonGroup.this.ad, button.click_url);
            }
        });
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Eight radii give an x and a y radius for each of the four corners, all equal to
        // cornerRadius.
        RoundRectShape roundRectShape = new RoundRectShape(new float[]{this.cornerRadius, this.cornerRadius, this.cornerRadius, this.cornerRadius, this.cornerRadius, this.cornerRadius, this.cornerRadius, this.cornerRadius}, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        // Same RGB as the label, but with alpha 50 of 255, so the fill is a light tint.
        shapeDrawable.getPaint().setColor(Color.argb(50, Color.red(color), Color.green(color), Color.blue(color)));
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        // The fill is registered for a single state only, so outside that state the button has no
        // background.
        stateListDrawable.addState(new int[]{16842919}, shapeDrawable);
        view.setBackground(stateListDrawable);
        return view;
    }

    /**
     * Removes only the previous button views, then rebuilds both lists from buttonInfo, adding
     * each button in order so they lay out left to right.
     */
    public synchronized void setButtons(Section section, Ad.ButtonInfo buttonInfo, List<String> clickTrackingUrls) {
        // Defaults to true, so the gradient is hidden when buttonInfo or its buttons list is null;
        // only when buttons exist does disable_gradient decide.
        boolean disableGradient = true;
        for (View childView : this.buttonViews) {
            removeView(childView);
        }
        this.buttonViews.clear();
        this.buttonColors.clear();
        if (buttonInfo != null) {
            if (buttonInfo.buttons != null) {
                AdManager.log.info("ad has buttons: %s", buttonInfo);
                for (Ad.Button button : buttonInfo.buttons) {
                    View buttonView = createButtonView(section, button, clickTrackingUrls);
                    this.buttonViews.add(buttonView);
                    this.buttonColors.add(button.getColor());
                    addView(buttonView);
                }
                disableGradient = buttonInfo.disable_gradient;
            }
        }
        this.backgroundView.setVisibility(disableGradient ? 8 : 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Outlines are drawn before super.dispatchDraw, so the children paint over them. setAlpha
        // after setColor replaces the color's alpha: 255 while a button is pressed, 128 otherwise.
        int n = this.buttonViews.size();
        for (int i = 0; i < n; i++) {
            View view = this.buttonViews.get(i);
            this.paint.setColor(this.buttonColors.get(i));
            this.paint.setAlpha(view.isPressed() ? 255 : 128);
            this.bounds.set((float) view.getLeft(), (float) view.getTop(), (float) view.getRight(), (float) view.getBottom());
            canvas.drawRoundRect(this.bounds, this.cornerRadius, this.cornerRadius, this.paint);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The gradient fills the whole view and ignores padding.
        if (this.backgroundView.getVisibility() != View.GONE) {
            this.backgroundView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
        int width = 0;
        int n = this.buttonViews.size();
        if (n > 0) {
            int top = getPaddingTop();
            int bottom = getMeasuredHeight() - getPaddingBottom();
            int height = bottom - top;
            // usableWidth is the padded width minus the gaps between buttons, and x centers the
            // buttons' total width in it. Example: width 300, padding 10 per side, two 100-pixel
            // buttons and spacing 8 give usable 272, so x = 10 + (272 - 200) / 2 = 46. The buttons
            // span 46–146 and 154–254, leaving 46 on each side.
            int usableWidth = ((getMeasuredWidth() - getPaddingLeft()) - getPaddingRight()) - ((n - 1) * this.spacing);
            for (View childView : this.buttonViews) {
                width += childView.getMeasuredWidth();
            }
            int x = getPaddingLeft() + ((usableWidth - width) / 2);
            for (View childView2 : this.buttonViews) {
                int childHeight = childView2.getMeasuredHeight();
                // Each button is centered vertically within the padded height.
                int top2 = top + ((height - childHeight) / 2);
                int right = childView2.getMeasuredWidth() + x;
                childView2.layout(x, top2, right, top2 + childHeight);
                x = right + this.spacing;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the given sizes as-is whatever the spec mode, so this view always fills what its
        // parent offers.
        int widthSize = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = android.view.View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
        if (this.backgroundView.getVisibility() != View.GONE) {
            this.backgroundView.measure(android.view.View.MeasureSpec.makeMeasureSpec(widthSize, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(heightSize, android.view.View.MeasureSpec.EXACTLY));
        }
        int n = this.buttonViews.size();
        if (n > 0) {
            // Each button may be at most an equal share of the padded width after the gaps.
            // Example: width 300, padding 10+10, n = 2 and spacing 8 give (280 - 8) / 2 = 136.
            int extraPadding = (n - 1) * this.spacing;
            int newWidthSize = android.view.View.MeasureSpec.makeMeasureSpec((((widthSize - getPaddingLeft()) - getPaddingRight()) - extraPadding) / n, Integer.MIN_VALUE);
            int newHeightSize = android.view.View.MeasureSpec.makeMeasureSpec(heightSize, Integer.MIN_VALUE);
            int childWidth = 0;
            int childHeight = 0;
            for (View childView : this.buttonViews) {
                childView.measure(newWidthSize, newHeightSize);
                childWidth = Math.max(childWidth, childView.getMeasuredWidth());
                childHeight = Math.max(childHeight, childView.getMeasuredHeight());
            }
            // A second pass remeasures every button at the largest measured width and height, so
            // all buttons end up the same size. For example, buttons of 90 and 120 pixels both
            // become 120.
            int newWidthSize2 = android.view.View.MeasureSpec.makeMeasureSpec(childWidth, android.view.View.MeasureSpec.EXACTLY);
            int newHeightSize2 = android.view.View.MeasureSpec.makeMeasureSpec(childHeight, android.view.View.MeasureSpec.EXACTLY);
            for (View childView2 : this.buttonViews) {
                childView2.measure(newWidthSize2, newHeightSize2);
            }
        }
    }

    /**
     * Package-visible state set by setVideoInfo and read by each button's click listener at click
     * time.
     */
    Ad.VideoInfo videoInfo;
    Ad ad;

    /**
     * Dereferences ad, so it needs a non-null ad.
     */
    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        videoInfo = ad.video_info;
    }
}
