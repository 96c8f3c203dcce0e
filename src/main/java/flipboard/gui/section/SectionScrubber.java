/*
 * A horizontal page scrubber: two optional text labels around a seek bar, plus a busy indicator,
 * laid out as one centered row. The seek bar runs from 0 to 10000, and page positions map onto
 * that range, so position and numberOfPages together decide the progress value and must change
 * through setPosition and setNumberOfPages. User drags are converted back to whole page positions
 * and passed to a ScrubberListener. drawForPage paints the labels and the seek bar for a page into
 * an outside canvas without changing the stored position.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.content.res.ResourcesCompat;

import flipboard.gui.FLBusyView;
import flipboard.gui.FLStaticTextView;

import common.UiUtils;

import ni.R;

/**
 * Draws text labels, a seek bar and a busy indicator.
 */
public class SectionScrubber extends ViewGroup implements SeekBar.OnSeekBarChangeListener {
    private FLStaticTextView leftLabel;
    private FLStaticTextView rightLabel;
    private SeekBar seekBar;
    private FLBusyView busyView;
    /**
     * Current page index, kept in step with seek bar progress by setPosition and by user drags.
     */
    private int position;
    /**
     * Also caps the seek bar width in onMeasure: one thumb width per page.
     */
    private int numberOfPages = 5;
    private ScrubberListener listener;
    /**
     * Tallest of the busy view, right label and seek bar height, recomputed on every onMeasure and
     * exposed through its getter.
     */
    private int measuredChildHeight;

    public SectionScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private int getMaxChildHeight() {
        int result = 0;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            result = Math.max(getChildAt(i).getMeasuredHeight(), result);
        }
        return result;
    }

    /**
     * Computes the top and bottom coordinates of the given view to be vertically centered in the 'containerHeight'
     */
    private int[] computeChildTop(View child, int maxChildHeight, int containerHeight) {
        // Children are centered inside a band as tall as the tallest child, anchored at the
        // container's bottom edge. Example: container 48, tallest 48, child 20 gives bottom 48 -
        // 14 = 34 and top 14.
        int bottom = containerHeight - (maxChildHeight - child.getMeasuredHeight()) / 2;
        int top = bottom - child.getMeasuredHeight();
        return new int[] {top, bottom};
    }

    private void init() {
        inflate(getContext(), R.layout.section_scrubber, this);
        leftLabel = (FLStaticTextView) findViewById(R.id.left_label);
        rightLabel = (FLStaticTextView) findViewById(R.id.right_label);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        // Fine 0 to 10000 range, so page positions can be converted to progress and back with
        // rounding.
        seekBar.setMax(10000);
        busyView = (FLBusyView) findViewById(R.id.busy_view);
    }

    public void drawForPage(Canvas canvas, int position) {
        UiUtils.checkUiThread("SectionScrubber:drawForPage");
        if (leftLabel.getVisibility() != View.GONE) {
            canvas.save();
            canvas.translate(leftLabel.getLeft(), leftLabel.getTop());
            leftLabel.draw(canvas);
            canvas.restore();
        }
        if (rightLabel.getVisibility() != View.GONE) {
            canvas.save();
            canvas.translate(rightLabel.getLeft(), rightLabel.getTop());
            rightLabel.draw(canvas);
            canvas.restore();
        }
        // The seek bar is moved to the requested page only for this draw and then restored.
        // setProgress called from code reports fromUser false, so the listener is not called. The
        // busy view is not drawn here.
        int currentPosition = this.position;
        setPosition(position);
        canvas.save();
        canvas.translate(seekBar.getLeft(), seekBar.getTop());
        seekBar.draw(canvas);
        setPosition(currentPosition);
        canvas.restore();
    }

    public int getMeasuredChildHeight() {
        return measuredChildHeight;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int myHeight = bottom - top;
        int maxChildHeight = getMaxChildHeight();
        // The busy view's width is reserved on both sides, and the row of labels, seek bar and two
        // paddings is centered in what remains. Example: width 1000, busy 40, labels 100 each,
        // seek 500, padding 16 gives available 920, used 732, cursor 40 + 94 = 134.
        int animWidth = busyView.getMeasuredWidth();
        int availableWidth = right - left - animWidth * 2;
        int usedWidth = leftLabel.getMeasuredWidth() + seekBar.getMeasuredWidth() + rightLabel.getMeasuredWidth();
        usedWidth += getResources().getDimensionPixelSize(R.dimen.light_pane_padding) * 2;
        int cursor = animWidth + (availableWidth - usedWidth) / 2;

        if (leftLabel.getVisibility() != View.GONE) {
            // Center leftLabel vertically
            int[] leftLabelPos = computeChildTop(leftLabel, maxChildHeight, myHeight);
            leftLabel.layout(cursor, leftLabelPos[0], leftLabel.getMeasuredWidth() + cursor, leftLabelPos[1]);
        }
        // The cursor advances by each label's measured width even when that label is GONE and not
        // laid out.
        cursor += leftLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.light_pane_padding);

        // Center seekBar vertically
        int[] seekPos = computeChildTop(seekBar, maxChildHeight, myHeight);
        seekBar.layout(cursor, seekPos[0], seekBar.getMeasuredWidth() + cursor, seekPos[1]);
        cursor += seekBar.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.light_pane_padding);

        if (rightLabel.getVisibility() != View.GONE) {
            // Center rightLabel vertically
            int[] rightLabelPos = computeChildTop(rightLabel, maxChildHeight, myHeight);
            rightLabel.layout(cursor, rightLabelPos[0], rightLabel.getMeasuredWidth() + cursor, rightLabelPos[1]);
        }
        cursor += rightLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.light_pane_padding_small);

        // Center busyView vertically
        int[] busyPos = computeChildTop(busyView, maxChildHeight, myHeight);
        busyView.layout(cursor, busyPos[0], busyView.getMeasuredWidth() + cursor, busyPos[1]);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        measuredChildHeight = 0;
        // Both labels are measured only when the left label is visible, and the seek bar is
        // measured last because its width depends on the label and busy widths.
        int wrapContentSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (leftLabel.getVisibility() != View.GONE) {
            leftLabel.measure(wrapContentSpec, wrapContentSpec);
            rightLabel.measure(wrapContentSpec, wrapContentSpec);
        }
        busyView.measure(wrapContentSpec, wrapContentSpec);
        int animWidth = busyView.getMeasuredWidth();
        measuredChildHeight = Math.max(
                busyView.getMeasuredHeight(), rightLabel.getMeasuredHeight());

        int animAndPaddingWidth = animWidth + getResources().getDimensionPixelSize(R.dimen.light_pane_padding) * 2;
        int seekRoomWidth = width - leftLabel.getMeasuredWidth()
                - rightLabel.getMeasuredWidth() - animAndPaddingWidth * 2
                - getResources().getDimensionPixelSize(R.dimen.light_pane_padding_small);
        // The seek bar's layout height is used as an exact size, so the layout must give it a
        // fixed pixel height.
        int seekRoomHeight = seekBar.getLayoutParams().height;
        measuredChildHeight = Math.max(measuredChildHeight, seekRoomHeight);
        // Don't draw a seek bar wider than the points span
        int pointSpanWidth = ResourcesCompat.getDrawable(getResources(), R.drawable.scrubber_thumb, null).getMinimumWidth() * numberOfPages;
        seekBar.measure(
                MeasureSpec.makeMeasureSpec(Math.min(pointSpanWidth, seekRoomWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(seekRoomHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, getMaxChildHeight());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Progress is scaled back to a page index and rounded: with 5 pages, progress 7600
            // gives 4 × 0.76 = 3.04, so page 3. The listener runs only when the rounded page
            // differs from the stored one, and the position is stored only when a listener is set.
            int newPosition = (int) Math.round((numberOfPages - 1) * 1d / 10000 * progress);
            if (listener != null && newPosition != position) {
                position = newPosition;
                listener.onPositionChanged(newPosition);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Called on every release, whether or not the page changed.
        if (listener != null) {
            listener.onScrubFinished();
        }
    }

    public void setLeftLabelClick(View.OnClickListener listener) {
        leftLabel.setOnClickListener(listener);
    }

    public void setLoading(boolean enabled) {
        UiUtils.checkUiThread("SectionScrubber:setLoading");
        if (enabled) {
            busyView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the busy view's space, and layout reserves its width either way.
            busyView.setVisibility(View.INVISIBLE);
        }
    }

    public void setNumberOfPages(int numberOfPages) {
        UiUtils.checkUiThread("SectionScrubber:setNumberOfPages");
        if (numberOfPages != this.numberOfPages) {
            this.numberOfPages = numberOfPages;
            // The seek bar is re-measured because its width cap depends on the page count, and the
            // stored page is reapplied on the new scale: page 2 of 5 is progress 5000, and after
            // switching to 9 pages it becomes 2 / 8 × 10000 = 2500.
            seekBar.requestLayout(); // Recalculate number of points
            setPosition(position);
        }
    }

    public void setPosition(int position) {
        UiUtils.checkUiThread("SectionScrubber:setPosition");
        // Example: page 2 of 5 gives 2 / 4 × 10000 = 5000. With one page the divisor is zero; page
        // 0 then gives NaN, which Math.round turns into 0.
        float progressWidth = position * 1.0F / (numberOfPages - 1) * seekBar.getMax();
        seekBar.setProgress(Math.round(progressWidth));
        this.position = position;
    }

    public void setRightLabelClick(View.OnClickListener listener) {
        rightLabel.setOnClickListener(listener);
    }

    public void setScrubberListener(ScrubberListener listener) {
        this.listener = listener;
    }

    /**
     * onPositionChanged fires only for user drags that change the rounded page, never for
     * setPosition or drawForPage.
     */
    public interface ScrubberListener {
        /**
         * Called when the user moves the scrubber to a new position.
         */
        void onPositionChanged(int position);

        /**
         * Called when the user stops touching the scrubber.
         */
        void onScrubFinished();
    }
}
