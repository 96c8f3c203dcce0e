/*
 * Shows a left-to-right row of square author avatars with a count text under them, and tapping an
 * avatar opens that author's section. setItems rebuilds the avatar children from status items that
 * have a valid author image and a section link, capped at the number that fit across the display,
 * and sets the footer text to the count. onMeasure then hides avatars that don't fit the given
 * width, and onLayout places the visible ones from the left with the footer below. The footer view
 * is created once and kept across setItems calls.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import dk.StringFormatter;
import dk.StringUtils;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.util.ImageLoader;
import res.ColorIds;
import res.DimenRes;
import res.DrawableIds;
import res.StringIds;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal view that displays a series of author avatars above a footer text.
 */
public class AvatarStripView extends MarginViewGroup {
    private List<ImageView> avatarViews;
    private int avatarSize;
    private int avatarSpacing;
    private int maxAvatars;
    private FLStaticTextView footerText;

    public AvatarStripView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        Context context = getContext();

        footerText = new FLStaticTextView(context);
        footerText.setTextColor(ContextCompat.getColor(context, ColorIds.textColor));
        footerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelOffset(DimenRes.footerTopMargin);
        addView(footerText, params);

        avatarSize = getResources().getDimensionPixelSize(DimenRes.avatarSize);
        avatarSpacing = getResources().getDimensionPixelSize(DimenRes.avatarSpacing);
        // Upper bound on avatars that could ever fit across the screen, counting one spacing per
        // avatar; for example a 1080 px display with 96 px avatars and 12 px spacing gives 1080 /
        // 108 = 10.
        maxAvatars = StringUtils.getDisplayWidth() / (avatarSize + avatarSpacing);
        avatarViews = new ArrayList<>(maxAvatars);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int bottom = b - t - getPaddingBottom();

        int x = paddingLeft;
        // Each call returns the width it used, so the next avatar starts right after the previous
        // one and its left margin.
        for (ImageView avatar : avatarViews) {
            x += layoutFromLeft(avatar, x, paddingTop, bottom, Gravity.TOP);
        }
        // The footer starts back at the left padding rather than after the avatars, so it sits
        // under the row.
        layoutFromLeft(footerText, paddingLeft, paddingTop, bottom, Gravity.BOTTOM);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = 0;
        int measuredHeight = 0;

        int widthConstraint = MeasureSpec.getSize(widthMeasureSpec);
        if (widthConstraint > 0) {
            // Uses the same per-avatar step as maxAvatars, so a 500 px width with a 108 px step
            // shows 4 avatars and marks the rest GONE.
            int displayedAvatarCount = widthConstraint / (avatarSize + avatarSpacing);
            int count = avatarViews.size();
            for (int i = 0; i < count; i++) {
                ImageView avatar = avatarViews.get(i);
                if (i < displayedAvatarCount) {
                    avatar.setVisibility(VISIBLE);
                    measureChildWithMargins(avatar, widthMeasureSpec, heightMeasureSpec);
                    measuredWidth += getWidthWithMargins(avatar);
                    // Avatars share a row, so only the tallest counts toward height, while widths
                    // add up.
                    measuredHeight = Math.max(measuredHeight, getHeightWithMargins(avatar));
                } else {
                    avatar.setVisibility(GONE);
                }
            }
        }

        // The footer is measured even when the width is unspecified (size 0), in which case no
        // avatar is measured and the view is sized by the footer alone.
        measureChildWithMargins(footerText, widthMeasureSpec, heightMeasureSpec);

        measuredWidth = Math.max(measuredWidth, getWidthWithMargins(footerText));
        // Footer height is added, not maxed, because it is stacked below the avatar row.
        measuredHeight += getHeightWithMargins(footerText);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setInverted(boolean inverted) {
        footerText.setTextColor(ContextCompat.getColor(getContext(), inverted ? ColorIds.textColorInverted : ColorIds.textColor));
    }

    public void setItems(List<FeedItem> items) {
        // Old avatars must be detached from the view group before the list is cleared, or they
        // would stay as children with no reference left to remove them.
        for (View avatar : avatarViews) {
            removeView(avatar);
        }
        avatarViews.clear();

        int itemCount = items.size();
        int avatarCount = 0;
        // Stops after maxAvatars avatars are added; skipped items don't count toward that limit.
        for (int i = 0; i < itemCount && avatarCount < maxAvatars; i++) {
            final FeedItem item = items.get(i);
            if (item.isStatus() && item.getAuthorImage() != null && item.getAuthorImage().hasValidUrl()) {
                final FeedSectionLink link = item.getAuthorSectionLink();
                if (link != null) {
                    ImageView avatar = new ImageView(getContext());
                    ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(avatarSize, avatarSize);
                    // Spacing goes only between avatars, so the first sits flush with the padding.
                    if (avatarCount > 0) {
                        params.leftMargin = avatarSpacing;
                    }
                    ImageLoader.createRequestFactory(getContext())
                            .placeholderResId(DrawableIds.placeholder)
                            .fromImage(item.getAuthorImage())
                            .centerCrop()
                            .into(avatar);
                    addView(avatar, params);
                    avatarViews.add(avatar);

                    avatarCount++;

                    avatar.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each listener captures its own item's link, so a tap opens that
                            // author's section.
                            SectionLauncher.fromFeedLink(link).open(getContext(), "layout");
                        }
                    });
                }
            }
        }

        // The footer shows the number of avatars added, not the number of items, so it reads 0
        // when no item qualifies.
        footerText.setText(StringFormatter.format(getResources().getString(StringIds.avatarStripCount), avatarCount));
    }
}
