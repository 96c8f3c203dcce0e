package flipboard.gui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

/**
 * {@link LinearLayoutManager} that measures its children itself when the RecyclerView is not sized exactly.
 */
public class FixedLinearLayoutManager extends LinearLayoutManager {

    /**
     * Disables unsupported reflection if it throws.
     */
    private static boolean reflectionEnabled = true;
    /**
     * Cached field of {@link RecyclerView.LayoutParams} that is set reflectively.
     */
    private static Field cachedChildrenFlagField;
    /**
     * The measured size of a child view.
     */
    private final int[] childSize = new int[2];
    private final RecyclerView recyclerView;

    private int overScrollMode = View.OVER_SCROLL_ALWAYS;
    private final Rect tempRect = new Rect();
    private boolean skipMeasure;

    public FixedLinearLayoutManager(final Context context, final int orientation, final boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        recyclerView = null;
    }

    /**
     * Initializes a default size for the specified orientation.
     *
     * @param width
     * @param height
     * @param vertical
     */
    private void setDefaultChildSize(final int width, final int height, final boolean vertical) {
        // The default applies only when no size is cached, that is before the first measured child
        // or after an orientation change. Vertical with width 1080 gives {1080, 100}; horizontal
        // with height 400 gives {100, 400}.
        if (childSize[0] == 0 && childSize[1] == 0) {
            if (vertical) {
                childSize[0] = width;
                childSize[1] = 100;
            } else {
                childSize[0] = 100;
                childSize[1] = height;
            }
        }
    }

    /**
     * Called for a position beyond the item count of the state.
     *
     * @param index The index of the child view that was skipped.
     */
    private void onChildSkipped(final int index) {
    }

    private void setCachedChildrenFlag(final RecyclerView.LayoutParams params) {
        if (!reflectionEnabled) {
            return;
        }
        try {
            // The field is looked up once and cached in a static shared by all instances.
            if (cachedChildrenFlagField == null) {
                cachedChildrenFlagField = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
                cachedChildrenFlagField.setAccessible(true);
            }
            cachedChildrenFlagField.set(params, true);
        } catch (final NoSuchFieldException | IllegalAccessException ignored) {
            // After one failure, every later call returns at once for the rest of the process.
            disableReflection();
        }
    }

    private int unspecifiedMeasureSpec() {
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    /**
     * Fetches a view and measures it.
     */
    @SuppressWarnings("deprecation")
    private void measureChild(final RecyclerView.Recycler recycler, final int position, final int width,
                              final int height, final int[] childSize) {
        final View child;
        try {
            // If no view can be fetched, childSize keeps its previous value, and the caller adds
            // that value again for this position.
            child = recycler.getViewForPosition(position);
        } catch (final IndexOutOfBoundsException e) {
            return;
        }
        final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
        final int recyclerHorizontalPadding = getPaddingLeft() + getPaddingRight();
        final int recyclerVerticalPadding = getPaddingTop() + getPaddingBottom();

        final int lateralMargins = layoutParams.leftMargin + layoutParams.rightMargin;
        final int longitudinalMargins = layoutParams.topMargin + layoutParams.bottomMargin;
        final int horizontalPadding = recyclerHorizontalPadding + lateralMargins;
        final int verticalPadding = recyclerVerticalPadding + longitudinalMargins;
        setCachedChildrenFlag(layoutParams);
        calculateItemDecorationsForChild(child, tempRect);
        final int horizontalDecoration = getRightDecorationWidth(child) + getLeftDecorationWidth(child);
        final int verticalDecoration = getTopDecorationHeight(child) + getBottomDecorationHeight(child);
        final int decoratedWidth = horizontalPadding + horizontalDecoration;
        final int decoratedHeight = verticalPadding + verticalDecoration;
        child.measure(
                RecyclerView.LayoutManager.getChildMeasureSpec(width,
                        decoratedWidth, layoutParams.width,
                        canScrollHorizontally()),
                RecyclerView.LayoutManager.getChildMeasureSpec(height,
                        decoratedHeight, layoutParams.height,
                        canScrollVertically()));

        // Margins are included so the caller's running total covers all the space each child
        // takes.
        childSize[0] = getDecoratedMeasuredWidth(child) + layoutParams.leftMargin + layoutParams.rightMargin;
        childSize[1] = getDecoratedMeasuredHeight(child) + layoutParams.bottomMargin
                + layoutParams.topMargin;
        setCachedChildrenFlag(layoutParams);
        recycler.recycleView(child);
    }

    /**
     * Disables any unsupported reflection for the rest of the lifetime of the process.
     */
    private void disableReflection() {
        reflectionEnabled = false;
    }


    /**
     * Sets the orientation of the layout and resets the cached child size when it changes.
     *
     * @param orientation {@link #HORIZONTAL} or {@link #VERTICAL}
     */
    @Override
    public void setOrientation(final int orientation) {
        // LinearLayoutManager's constructor calls setOrientation before this class's field
        // initializers run, so childSize can still be null here.
        if (childSize != null) {
            if (getOrientation() != orientation) {
                // Resetting to zero lets setDefaultChildSize choose a new default for the new axis
                // on the next measure.
                childSize[0] = childSize[1] = 0;
            }
        }
        super.setOrientation(orientation);
    }


    /**
     * Measure the attached RecyclerView. Implementations must call
     * {@link #setMeasuredDimension(int, int)} on the given axis
     */
    @Override
    public void onMeasure(final RecyclerView.Recycler recycler, final RecyclerView.State state,
                          final int widthSpec, final int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        final boolean hasWidth = widthMode != View.MeasureSpec.UNSPECIFIED;
        final boolean hasHeight = heightMode != View.MeasureSpec.UNSPECIFIED;
        // Don't attempt to compute the dimension that already has an exact spec.
        final boolean width = widthMode == View.MeasureSpec.EXACTLY;
        final boolean height = heightMode == View.MeasureSpec.EXACTLY;
        final int unspecified = unspecifiedMeasureSpec();
        // When both specs are EXACTLY, there is nothing to estimate.
        if (width && height) {
            // Call the default implementation to save cycles.
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        final boolean vertical = getOrientation() == VERTICAL;
        setDefaultChildSize(widthSize, heightSize, vertical);

        recycler.clear();

        int estimatedWidth = 0;
        int estimatedHeight = 0;
        final int itemCount = state.getItemCount();
        // Positions at or beyond the item count are not measured, so the last childSize is added
        // for them again. When skipMeasure is set, the cached size is used for every child.
        for (int i = 0, count = getItemCount(); i < count; ++i) {
            if (vertical) {
                if (!skipMeasure) {
                    // In vertical mode, measure children using an unspecified height.
                    if (i < itemCount) {
                        measureChild(recycler, i, widthSize, unspecified, childSize);
                    } else {
                        onChildSkipped(i);
                    }
                }
                estimatedHeight += childSize[1];
                // The cross-axis size comes from the first child only, so a wider later child does
                // not change it.
                if (i == 0) {
                    estimatedWidth = childSize[0];
                }
                // The loop stops once children fill the available height. With 500 available and
                // children of 120 each, the fifth child brings the total to 600 and ends the loop,
                // and the result is then capped to 500 below.
                if (hasHeight && estimatedHeight >= heightSize) {
                    break;
                }
            } else {
                if (!skipMeasure) {
                    // In horizontal mode, measure children using an unspecified width.
                    if (i < itemCount) {
                        measureChild(recycler, i, unspecified, heightSize, childSize);
                    } else {
                        onChildSkipped(i);
                    }
                }
                estimatedWidth += childSize[0];
                if (i == 0) {
                    estimatedHeight = childSize[1];
                }
                // This is the same early stop along the width in horizontal mode.
                if (hasWidth && estimatedWidth >= widthSize) {
                    break;
                }
            }
        }

        int measuredWidth;
        if (width) {
            // This width spec will be EXACTLY.
            measuredWidth = widthSize;
        } else {
            // Children plus padding, limited by the available width when one is given.
            measuredWidth = estimatedWidth + getPaddingLeft() + getPaddingRight();
            if (hasWidth) {
                measuredWidth = Math.min(measuredWidth, widthSize);
            }
        }
        int measuredHeight;
        if (height) {
            // This spec will be exactly the heightSpec.
            measuredHeight = heightSize;
        } else {
            // Children plus padding, limited by the available height when one is given.
            measuredHeight = estimatedHeight + getPaddingTop() + getPaddingBottom();
            if (hasHeight) {
                measuredHeight = Math.min(measuredHeight, heightSize);
            }
        }

        setMeasuredDimension(measuredWidth, measuredHeight);

        // Over-scroll is turned on only when the measured size reaches the available size along
        // the scroll axis, that is, when the content must scroll.
        if (recyclerView != null && overScrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS) {
            final boolean overScrolling;
            if (vertical) {
                overScrolling = hasHeight && measuredHeight >= heightSize;
            } else {
                overScrolling = hasWidth && measuredWidth >= widthSize;
            }
            recyclerView.setOverScrollMode(overScrolling ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
        }
    }
}
