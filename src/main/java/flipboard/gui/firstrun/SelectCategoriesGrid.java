/*
 * Lays out first-run category tiles in a fixed grid whose row and column counts the constructor
 * picks from screen width and orientation. addSection inflates a tile, tags it with its section
 * and binds it through bindSection, which sets the checkmark, the text color, a gray or clear
 * image filter and an overlay, then loads the category image. onMeasure sizes every tile to an
 * equal cell and stores the spacing that onLayout uses to centre the whole grid, so layout depends
 * on a measure pass having run first.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import util.RxUtils;

import flipboard.gui.FLStaticTextView;
import flipboard.model.FirstRunSection;
import flipboard.util.ImageLoader;

import res.ColorIds;
import res.ColorRes2;
import res.DimenRes;
import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

public class SelectCategoriesGrid extends ViewGroup {

	private int rowCount = 5;
	private int columnCount = 4;
	private int gridSpacing;
	/**
	 * Static and rebuilt by each constructor, so until a grid has been built, bindSection passes a
	 * null filter, which clears any tint.
	 */
	private static ColorMatrixColorFilter grayFilter;
	private boolean compact;

	public SelectCategoriesGrid(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Saturation 0 makes the image gray; the post-concatenated scale then keeps the color
		// channels and multiplies alpha by 0.4, so unselected tiles look faded.
		ColorMatrix desaturateMatrix = new ColorMatrix();
		desaturateMatrix.setSaturation(0f);

		ColorMatrix darkenMatrix = new ColorMatrix();
		darkenMatrix.setScale(1.f, 1.f, 1.f, 0.4f);
		desaturateMatrix.postConcat(darkenMatrix);

		grayFilter = new ColorMatrixColorFilter(desaturateMatrix);

		compact = false;
		// Screens under 600dp smallest width get a compact 6 by 3 grid without checkmarks; wider
		// landscape screens get 3 by 6; all others keep 5 by 4.
		if (context.getResources().getConfiguration().smallestScreenWidthDp < 600) {
			rowCount = 6;
			columnCount = 3;
			compact = true;
		} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			rowCount = 3;
			columnCount = 6;
		}
	}

	public static void bindSection(Context context, View view, FLStaticTextView textView, FirstRunSection section, boolean active) {

		final ImageView imageView = (ImageView) view.findViewById(ViewIds.category_checkmark);
		if (active) {
			imageView.setImageResource(DrawableIds.checkmark);
			textView.setTextColor(ContextCompat.getColor(context, ColorIds.text_light));
		} else {
			imageView.setImageDrawable(null);
			textView.setTextColor(RxUtils.getThemedColor(context, ColorRes2.textPrimary));
		}

		final ImageView itemImageView = (ImageView) view.findViewById(ViewIds.category_image);

		String imageName = null;
		if (section.selectedImageName != null) {
			// Turns dashes into underscores and drops the last four characters, e.g.
			// sports-news.jpg becomes sports_news; the replacement keeps the length, so the bound
			// still fits, but a name under four characters makes substring throw.
			imageName = section.selectedImageName.replaceAll("-", "_").substring(0, section.selectedImageName.length() - 4);
		}
		if (imageName != null) {
			final View layer = view.findViewById(ViewIds.category_overlay);
			if (active) {
				itemImageView.setColorFilter(null);
				layer.setBackgroundResource(DrawableIds.category_overlay_selected);
			} else {
				itemImageView.setColorFilter(grayFilter);
				layer.setBackgroundResource(DrawableIds.category_overlay_unselected);
			}
			ImageLoader.createRequestFactory(context)
				.placeholderResId(ColorIds.image_placeholder)
				.fromUrl("https://cdn.example/android_assets/" + imageName + ".webp")
				.into(itemImageView);
		}
	}

	public void addSection(FirstRunSection section, boolean active, View.OnClickListener onClickListener) {
		final View view = View.inflate(getContext(), LayoutIds.select_category_item, null);
		view.setTag(section);
		view.setOnClickListener(onClickListener);

		// Fills a missing selected image name from the mask name by swapping mask for active, and
		// writes it back into the section so later bindSection calls see it.
		if (section.selectedImageName == null) {
			if (section.maskImageName != null) {
				section.selectedImageName = section.maskImageName.replace("mask", "active");
			}
		}

		final FLStaticTextView textView = (FLStaticTextView) view.findViewById(ViewIds.category_title);
		textView.setText(section.title);

		addView(view);

		// Compact grids hide the checkmark, so the checkmark changes made by bindSection stay
		// invisible.
		if (compact) {
			final ImageView imageView = (ImageView) view.findViewById(ViewIds.category_checkmark);
			imageView.setVisibility(GONE);
		}

		bindSection(getContext(), view, textView, section, active);
	}


	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		final int childCount = getChildCount();
		if (childCount == 0) return;
		int topPadding = b - t, leftPadding = r - l;
		// Uses the first child's size for every cell and centres the grid; e.g. 1000px wide with 4
		// columns of 242px and spacing 10 gives (1000 - 968 - 30) / 2 = 1px left offset.
		l = (leftPadding - columnCount * getChildAt(0).getMeasuredWidth() - (columnCount - 1) * gridSpacing) / 2;
		t = (topPadding - rowCount * getChildAt(0).getMeasuredHeight() - (rowCount - 1) * gridSpacing) / 2;
		for (int childNum = 0; childNum < childCount; childNum++) {
			// Children fill rows left to right, so a child past rowCount * columnCount lands below
			// the last full row.
			final int colNum = childNum % columnCount;
			final int rowNum = childNum / columnCount;
			final int newLeft = colNum * (getChildAt(childNum).getMeasuredWidth() + gridSpacing) + l;
			final int newTop = rowNum * (getChildAt(childNum).getMeasuredHeight() + gridSpacing) + t;
			final int newRight = newLeft + getChildAt(childNum).getMeasuredWidth();
			final int newBottom = newTop + getChildAt(childNum).getMeasuredHeight();
			getChildAt(childNum).layout(newLeft, newTop, newRight, newBottom);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		gridSpacing = getResources().getDimensionPixelSize(DimenRes.category_grid_spacing);

		int gridWidth = MeasureSpec.getSize(widthMeasureSpec);
		int gridHeight = MeasureSpec.getSize(heightMeasureSpec);

		int childCount = getChildCount();
		// Each cell gets an equal share of what remains after spacing, e.g. (1000 - 10 * 3) / 4 =
		// 242, with integer division dropping the remainder.
		int width = (gridWidth - gridSpacing * (columnCount - 1)) / columnCount;
		int height = (gridHeight - gridSpacing * (rowCount - 1)) / rowCount;

		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int childNum = 0; childNum < childCount; childNum++) {
			final View child = getChildAt(childNum);
			child.measure(childWidthSpec, childHeightSpec);
		}
	}

}
