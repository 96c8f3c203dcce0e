/*
 * Abstract view group that shows like, comment and share buttons with counts, a text line, and
 * media and image slots for a feed item, and keeps the button states in step with the item's
 * commentary. While it is attached to a window, it observes the original of the item's primary
 * item. Each commentary change is posted to the main thread, where updateCommentary copies the
 * counts into the buttons and then calls updateButtons. updateButtons redraws only what changed
 * since its last call, tracked by liked, hasCommentary and lastInverted, and initialized forces a
 * full first pass. Subclasses supply setInverted and can use measureView and
 * layoutChildrenHorizontally for their layout.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.List;

import res.R;
import dk.ColorUtils;

public abstract class AttributionBarView
        extends ViewGroup
        implements FeedItem.CommentaryChangedObserver, ObservableBinder {
    protected final int verticalSpacing;
    protected final int horizontalSpacing;

    protected AttributionButtonWithText likeButton;
    protected AttributionButtonWithText commentButton;
    protected AttributionButtonWithText shareButton;
    protected FLMediaView mediaView;
    protected FLTextView textView;
    protected ImageView imageView;
    protected FeedItem feedItem;
    protected FeedItem commentaryFeedItem;

    protected boolean inverted;
    protected boolean initialized;

    private boolean lastInverted;
    private boolean liked;
    private boolean hasCommentary;

    protected List<View> childViews;
    protected Section section;
    protected FlipboardActivity activity;

    public AttributionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        verticalSpacing = getResources().getDimensionPixelSize(R.dimen.attribution_vertical_spacing);
        horizontalSpacing = getResources().getDimensionPixelSize(R.dimen.attribution_horizontal_spacing);
    }

    /**
     * Measures a child at exactly its layout params width and height, so those params must hold
     * concrete pixel sizes rather than MATCH_PARENT or WRAP_CONTENT.
     */
    protected static void measureView(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(lp.height,  MeasureSpec.EXACTLY);
        child.measure(widthSpec, heightSpec);
    }

    /**
     * Places visible children left to right from x, separated by horizontalSpacing, each centred
     * vertically on a row as tall as the tallest child, and returns that row height. The height
     * pass also counts GONE children. Example: children 40 and 20 tall at y=0 get tops 0 and 10.
     */
    protected int layoutChildrenHorizontally(int x, int y, List<View> childViews) {
        int maxHeight = 0;
        for (View child : childViews) {
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        for (View child : childViews) {
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int top = y + maxHeight / 2 - child.getMeasuredHeight() / 2;
            int bottom = top + child.getMeasuredHeight();
            int left = x;
            int right = left + child.getMeasuredWidth();
            x = right + horizontalSpacing;
            child.layout(left, top, right, bottom);
        }
        return maxHeight;
    }

    /**
     * Sets the foreground colors of the view to either normal or inverted.
     *
     * @param inverted Whether to invert the colors
     */
    @Override
    public abstract void setInverted(boolean inverted);

    /**
     * Does nothing until commentaryFeedItem is set. The config service falls back to the
     * "flipboard" entry when the item names no social service.
     */
    protected void updateButtons() {
        if (commentaryFeedItem == null) {
            return;
        }

        boolean hasLikesNow = commentaryFeedItem.getCommentary().getLikeCount() > 0;
        String socialServiceNameFromFeedItem = commentaryFeedItem.socialServiceName();
        String socialServiceNameDefaultFlipboard = (socialServiceNameFromFeedItem != null) ? socialServiceNameFromFeedItem : "flipboard";
        ConfigService service = FlipboardManager.getInstance2().getConfigService(socialServiceNameDefaultFlipboard);
        // The like button is redrawn on the first call, or when the liked state, whether any likes
        // exist, or the inverted flag changed since the last call.
        if (!initialized || commentaryFeedItem.isLiked() != liked || hasCommentary != hasLikesNow || lastInverted != inverted) {
            liked = commentaryFeedItem.isLiked();
            hasCommentary = hasLikesNow;

            if (likeButton != null) {
                likeButton.setState(service, AttributionButtonWithText.Action.like, liked, inverted);
            }
        }

        // The comment and share buttons and the text color depend only on inversion, so they are
        // redrawn just on the first call or when inverted flipped.
        if (!initialized || lastInverted != inverted) {
            if (commentButton != null) {
                commentButton.setState(service, AttributionButtonWithText.Action.comment, false, inverted);
            }
            if (shareButton != null) {
                shareButton.setState(service, AttributionButtonWithText.Action.share, false, inverted);
            }

            Context context = getContext();
            int textColor = (inverted) ? ColorUtils.getThemeColor(context, R.attr.colorOnContentElevated) : ColorUtils.getColor(context, R.color.gray_75);
            textView.setTextColor(textColor);
        }
        // These are recorded only after both blocks; setting lastInverted earlier would hide an
        // inversion change from the second block.
        initialized = true;
        lastInverted = inverted;
    }

    /**
     * A null item leaves the counts as they are but still refreshes the button states.
     */
    protected void updateCommentary(CommentaryResult.Item commentaryItem) {
        if (commentaryItem != null) {
            if (commentButton != null) {
                commentButton.setNumber(commentaryItem.getCommentCount());
            }

            if (likeButton != null) {
                likeButton.setNumber(commentaryItem.getLikeCount());
            }

            if (shareButton != null) {
                shareButton.setNumber(commentaryItem.getShareCount());
            }
        }

        updateButtons();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (feedItem != null) {
            // Observes the original of the primary item so that commentary changes on that shared
            // item reach this bar; onDetachedFromWindow removes the same observer.
            feedItem.getPrimaryItem().findOriginal().addObserver(this);
        }
    }

    @Override
    public void onCommentaryChanged(final FeedItem item) {
        // The update changes views, so it is posted to the main thread whichever thread delivers
        // the notification.
        FlipboardManager.getInstance2().postToMainThreadRunnable(new Runnable() {
            @Override
            public void run() {
                updateCommentary(item.getCommentary());
            }
        });

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (feedItem != null) {
            feedItem.getPrimaryItem().findOriginal().removeObserver(this);
        }
    }
}
