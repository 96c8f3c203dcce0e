/*
 * Draws a carousel's page position either as a row of dots or as a segmented bar; the constructor
 * picks the style once from a style string. setScrollPosition stores the selected index and the
 * fractional swipe offset, then redraws. setIndicatorCount triggers a remeasure. In bar style, the
 * colors depend on the CarouselView's per-page filled state and are blended across the offset when
 * neighbouring pages differ. The constructor calls initViews only after choosing the style,
 * because bar style zeroes the top inset before initViews converts sizes from dp.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;

import dk.StringUtils;

import res.ColorIds;
import res.StringIds;

public class PageIndicatorView extends View {
	/**
	 * Inset above the indicator, in dp. Bar style sets it to 0 before initViews converts it.
	 */
	private float indicatorSizeDp = 14;

	private int indicatorSize;
	private int spacing;
	private int selectedStrokeHeight;

	private Paint paint;
	// radius of dots (non-bar style, when useBarStyle is false)
	private int dotRadius;

	private CarouselView carouselView;

	// number of selectable indices
	private int indicatorCount = 0;
	private int selectedIndex = 0;
	private boolean useBarStyle = false;

	private float pageOffset = 0;

	public PageIndicatorView(Context context, String pageIndicatorStyle, CarouselView carouselView) {
		super(context);
		if (context.getString(StringIds.page_indicator_style_bar).equals(pageIndicatorStyle)) {
			indicatorSizeDp = 0;
			useBarStyle = true;
		}
		this.carouselView = carouselView;
		initViews();
	}

	private void drawDots(Canvas canvas) {
		// draw a dot for each index, highlighting the selected index
		int x = dotRadius;
		int y = indicatorSize + dotRadius;
		// Rounds to the nearest index. For example, index 2 with offset 0.6 gives (int) 3.1 = 3,
		// so the highlight moves once a swipe passes halfway.
		int closestIndex = (int) (selectedIndex + pageOffset + 0.5f);
		for (int i = 0; i < indicatorCount; i++) {
			paint.setColor((closestIndex == i) ? getSelectedColor() : getUnselectedColor());
			canvas.drawCircle(x, y, dotRadius, paint);
			// Each dot takes its diameter plus one spacing, matching the width computed in
			// onMeasure.
			x += dotRadius + dotRadius + spacing;
		}
	}

	private void drawBar(Canvas canvas) {
		// The track spans the width minus spacing on both sides, with one section per page. For
		// example, width 1000, spacing 40 and count 4 give sectionWidth 230; index 1 with offset
		// 0.5 then selects the span from 385 to 615.
		int sectionWidth = Math.round((getWidth() - 2 * spacing) / indicatorCount);
		int sectionHeight = indicatorSize + selectedStrokeHeight;
		final float selectedStartX = spacing + (this.selectedIndex + this.pageOffset) * sectionWidth;

		paint.setColor(getUnselectedColor());
		canvas.drawRect(spacing, indicatorSize, selectedStartX, sectionHeight, paint);

		paint.setColor(getSelectedColor());
		canvas.drawRect(selectedStartX, indicatorSize, selectedStartX + sectionWidth, sectionHeight, paint);

		paint.setColor(getUnselectedColor());
		canvas.drawRect(selectedStartX + sectionWidth, indicatorSize, getWidth() - spacing, sectionHeight, paint);
	}

	private void initViews() {
		indicatorSize = StringUtils.dpToPx(indicatorSizeDp, getContext());
		spacing = StringUtils.dpToPx(16, getContext());
		selectedStrokeHeight = StringUtils.dpToPx(2, getContext());
		dotRadius = StringUtils.dpToPx(3, getContext());

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(ContextCompat.getColor(getContext(), ColorIds.page_indicator_unselected));
	}

	/**
	 * Chooses the page whose filled state sets the colors: the current page at rest, or the next
	 * page while a swipe is in progress.
	 */
	private boolean isCurrentIndexFilled() {
		return pageOffset == 0.0f ?
				carouselView.isPageFilled(selectedIndex) :
				carouselView.isPageFilled(selectedIndex + 1);
	}

	/**
	 * True only mid-swipe between a filled page and an unfilled one, which is the only case where
	 * colors are blended.
	 */
	private boolean isTransitioning() {
		return pageOffset > 0.0f && (carouselView.isPageFilled(selectedIndex) !=
				carouselView.isPageFilled(selectedIndex + 1));
	}

	private int getSelectedColor() {
		int selected = ContextCompat.getColor(getContext(), ColorIds.page_indicator_selected);
		int unselected = ContextCompat.getColor(getContext(), ColorIds.page_indicator_selected_alt);
		int color = selected;

		// In dot style the color is the plain selected color. In bar style, pageOffset goes to
		// StringUtils.blendColors while transitioning, with the two colors ordered by
		// isCurrentIndexFilled.
		if (useBarStyle) {
			if (isTransitioning()) {
				color = isCurrentIndexFilled() ?
						StringUtils.blendColors(unselected, selected, pageOffset) :
						StringUtils.blendColors(selected, unselected, pageOffset);
			} else {
				color = isCurrentIndexFilled() ?
						selected : unselected;
			}
		}

		return color;
	}

	/**
	 * Same selection logic as getSelectedColor, but over the unselected color pair.
	 */
	private int getUnselectedColor() {
		int selected = ContextCompat.getColor(getContext(), ColorIds.page_indicator_unselected);
		int unselected = ContextCompat.getColor(getContext(), ColorIds.page_indicator_unselected_alt);
		int color = selected;

		if (useBarStyle) {
			if (isTransitioning()) {
				color = isCurrentIndexFilled() ?
						StringUtils.blendColors(unselected, selected, pageOffset) :
						StringUtils.blendColors(selected, unselected, pageOffset);
			} else {
				color = isCurrentIndexFilled() ?
						selected : unselected;
			}
		}

		return color;
	}

	public void setScrollPosition(int selectedIndex, float pageOffset) {
		this.selectedIndex = selectedIndex;
		this.pageOffset = pageOffset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (useBarStyle) {
			drawBar(canvas);
		} else {
			drawDots(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width;
		int height;

		// With no pages, the view collapses to 0 by 0.
		if (this.indicatorCount == 0) {
			width = 0;
			height = 0;
		} else if (this.useBarStyle) {
			width = MeasureSpec.getSize(widthMeasureSpec);
			height = this.indicatorSize + selectedStrokeHeight;
		} else {
			int dotDiam = dotRadius + dotRadius;
			// The width is n diameters plus n-1 gaps. For example, 5 dots with a 3dp radius and
			// 16dp spacing give 30 + 64 = 94dp. The height leaves indicatorSize above and below
			// the dots, matching the y used in drawDots.
			width = dotDiam * this.indicatorCount + spacing * (this.indicatorCount - 1);
			height = indicatorSize + indicatorSize + dotDiam;
		}
		setMeasuredDimension(width, height);
	}

	public void setIndicatorCount(int count) {
		// Skips layout and redraw when the count is unchanged.
		if (this.indicatorCount != count) {
			this.indicatorCount = count;
			requestLayout();
			invalidate();
		}
	}
}
