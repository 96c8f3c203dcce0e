/*
 * A compact row that shows one text label, an optional topic tag and a share button for a feed
 * item. The label shows the item's price if it has one; otherwise, depending on attributionMode,
 * it shows either attribution text or nothing, with the topic tag shown in the second case. bind
 * fills all three children from a section and item. setInverted switches text color, background
 * and share-button tint, and stores the flag so a later bind tints the share button the same way.
 * hasVisibleContent lets callers tell whether the row shows anything.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import dk.CollectionUtils;
import extensions.DisplayUtils;
import util.RxUtils;

import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import common.UiUtils;
import app.startup.FlipboardUiUtils;
import app.startup.ViewBindingsKt;

import ni.R;

public class AttributionSmall extends LinearLayout implements AttributionView {
    private FLTextView label;
    private TopicTagView topicTagView;
    private FLChameleonImageView shareButton;
    /**
     * Last value passed to setInverted; bind reads it so the share button tint applied during bind
     * matches the current color scheme.
     */
    private boolean inverted;
    /**
     * When true, setInverted leaves the background alone; it is read only at that call, so it must
     * be set before setInverted to have any effect.
     */
    private boolean touchFeedbackDisabled;
    /**
     * Read only from the show_author XML attribute in init and passed straight to the attribution
     * text builder.
     */
    private boolean showAuthor = false;

    /**
     * Any value other than "author" makes bind show the topic tag instead of attribution text; a
     * non-empty price overrides both modes.
     */
    String attributionMode = "author";

    public AttributionSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AttributionSmall(Context context) {
        super(context);
        init(context, null, 0);
    }


    /**
     * Start padding and 2dp of top and bottom padding are set before inflating, and the layout is
     * inflated directly into this view, so the three children are looked up on it. With a null
     * AttributeSet, as from the one-argument constructor, show_author keeps its default of false;
     * the styled array is recycled as soon as it is read.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        int paddingVertical = DisplayUtils.dpToPx(getContext(), 2.0F);
        setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.light_pane_padding), paddingVertical, 0, paddingVertical);
        setGravity(Gravity.CENTER_VERTICAL);
        // Render views

        View view = LayoutInflater.from(context).inflate(R.layout.attribution_small, this);
        label = (FLTextView) view.findViewById(R.id.attribution_label);
        topicTagView = (TopicTagView) view.findViewById(R.id.topic_tag_view);
        shareButton = (FLChameleonImageView) view.findViewById(R.id.to_card_share_item);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AttributionSmall);
        showAuthor = a.getBoolean(R.styleable.AttributionSmall_show_author, showAuthor);
        a.recycle();
    }

    private void updateShareButtonInverted(boolean inverted) {
        FlipboardUiUtils.bindChameleonImage(shareButton, inverted, false);
    }

    /**
     * Returns true if we're showing one of the child views (label, topic tag, or share button)
     */
    public boolean hasVisibleContent() {
        // A label set to INVISIBLE, as happens when the attribution text is empty, counts as not
        // visible here even though it still takes space in the row.
        return label.getVisibility() == View.VISIBLE
                || topicTagView.getVisibility() == View.VISIBLE
                || shareButton.getVisibility() == View.VISIBLE;
    }

    @Override
    public void bind(final Section section, final FeedItem item) {
        // The item is stored as the view's tag. The label is chosen in ranked order: a non-empty
        // price first, then attribution text in "author" mode, else the topic tag branch.
        setTag(item);
        String price = item.getItemPrice();

        if (!TextUtils.isEmpty(price)) {
            label.setVisibility(VISIBLE);
            label.setText(price);
            topicTagView.setVisibility(GONE);
        } else if (attributionMode.equals("author")) {
            CharSequence attributionText = AvatarDrawables.createAttributionText(getContext(), section, item, 0, showAuthor, false, false);
            if (!CollectionUtils.isEmpty(attributionText)) {
                label.setVisibility(VISIBLE);
                label.setText(attributionText);
            } else {
                // INVISIBLE rather than GONE keeps the label's space, so the row does not shrink.
                label.setVisibility(INVISIBLE);
            }
            topicTagView.setVisibility(GONE);
        } else {
            label.setVisibility(INVISIBLE);
            final FeedSectionLink link = item.getTopicSectionLink();
            // A link with an empty or null title is handled the same as no link.
            if (link != null && !TextUtils.isEmpty(link.title)) {
                topicTagView.setVisibility(VISIBLE);
                topicTagView.bind(section, item, link);
            } else {
                topicTagView.setVisibility(GONE);
            }
        }

        // Shown only for items with an id and a shareable link, and not on tablets. Otherwise bind
        // hides this button.
        if (item.getId() != null && item.getCanShareLink() && FlipboardManager.getInstance2().isNotTablet()) {
            shareButton.setVisibility(VISIBLE);
            updateShareButtonInverted(inverted);
            // The listener captures this bind's section and item, so each bind replaces the
            // previous target.
            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SectionNavigation sectionNavigation = new SectionNavigation(ViewBindingsKt.findActivity(v), section, "layout");
                    SectionActionRouter.handleArticleInfo(sectionNavigation,
                            new AnchoredSectionView.AnchoredFeedItemView(item, v, null, null, R.attr.backgroundPrimary, true, true, true));
                }
            });
        } else {
            shareButton.setVisibility(GONE);
        }

        // show high-quality drawable
        Drawable highQuality = null;
        if ("high".equals(item.getContentQuality())) {
            highQuality = ContextCompat.getDrawable(getContext(), R.drawable.ic_high_quality);
        }
        // Passing null when the content quality is not "high" clears an icon left by an earlier
        // bind of another item.
        label.setCompoundDrawablesRelativeWithIntrinsicBounds(highQuality, null, null, null);
    }

    @Override
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        topicTagView.setInverted(inverted);
        updateShareButtonInverted(inverted);

        Context context = getContext();
        int targetTextColor;
        // Inverted mode uses a fixed color resource, while the normal mode reads textPrimary from
        // the current theme.
        if (inverted) {
            targetTextColor = RxUtils.getColor(context, R.color.buttonFilledText_dark);
        } else {
            targetTextColor = RxUtils.getThemeColor(context, R.attr.textPrimary);
        }
        label.setTextColor(targetTextColor);
        if (!touchFeedbackDisabled) {
            setBackgroundResource(inverted ? R.drawable.white_feedback : R.drawable.light_gray_feedback_sharp);
        }
    }

    public void setTouchFeedbackDisabled(boolean disabled) {
        touchFeedbackDisabled = disabled;
    }
}
