/*
 * Shows one image or video item as a carousel page, with a caption, source icon, topic tag, pinned
 * tag, action bar and, for videos, a centered play button. bind() fills the children from the
 * FeedItem. onMeasure() then decides largeImage: in that mode the image fills the view, an overlay
 * is shown and the action bar is inverted; otherwise the image is fitted above the footer.
 * onLayout() stacks the action bar at the bottom and the footer above it, then places the image
 * and tags according to largeImage. Clicks and long clicks on the media view are forwarded to this
 * view, which registers itself for a context menu. onMeasure() and onAttachedToWindow() read the
 * item and section, so bind() must run first.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.flipboard.ui.core.tag.PinnedItemTag;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.AvatarDrawables;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.Collections;

import res.ColorIds;
import res.ColorRes2;
import res.DimenRes;
import res.DrawableIds;
import res.StringIds;
import res.ViewIds;

import app.startup.SpannableTextUtils;

import dk.ColorUtils;
import dk.StringUtils;

/** Item view showing a single image or video together with its caption, topic tag, pinned tag and action bar. */
public class ImageItemViewPhone extends ViewGroup implements CarouselPage, View.OnClickListener, View.OnLongClickListener {
    private FLMediaView mediaView;
    private View overlay;
    private ItemActionBar actionBar;
    private PinnedItemTag pinnedTag;
    private TopicTagView topicTag;
    private LinearLayout footer;
    private FLMediaView sourceIcon;
    private FLTextView authorView;
    private FeedItem item;
    private Section section;
    private ImageButton playButton;
    /**
     * Gap in pixels used between the image, the tags and the footer.
     */
    private int spacing;
    private boolean inverted;
    /**
     * Set through setIsFullBleed(); it forces largeImage and adds topPadding above a fitted image.
     */
    private boolean fullBleed;
    private int topPadding;
    /**
     * Left inset for the topic and pinned tags, read once when the view is constructed.
     */
    private final int sidePadding = getResources().getDimensionPixelSize(DimenRes.item_tag_margin);

    public ImageItemViewPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Always returns true, whatever the slot count.
     */
    public boolean canShowActions(int layoutTemplateSlotCount) {
        return true;
    }

    @Override
    public void bind(Section parentSection, Section section, FeedItem item) {
        this.item = item;
        this.section = section;

        setTag(item);

        // Video items get a play button created and added here; onLayout centers it over the
        // image, and its clicks go through onClick to performClick().
        if (item.isVideo()) {
            playButton = new ImageButton(getContext());
            playButton.setBackground(null);
            playButton.setImageResource(DrawableIds.ic_video_play);
            playButton.setOnClickListener(this);
            addView(playButton);
        }

        Image image = item.getAvailableImage();
        if (image != null) {
            mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoader.
                    createRequestFactory(getContext()).
                    placeholderResId(ColorIds.image_placeholder).
                    fromImage(image).fitCenter()
                    .intoMediaView(mediaView);

            // A video whose image reports a non-positive original width or height is given a fixed
            // 1280 by 720 size on the media view.
            if (item.isVideo() && (image.getOriginal_width() <= 0 || image.getOriginal_height() <= 0)) {
                mediaView.setImageSize(1280, 720);
            }
        } else {
            // Without an image, the placeholder color resource is shown in place of a loaded
            // image.
            mediaView.setImageResource(ColorIds.image_placeholder);
        }

        actionBar.bind(section, item, this);

        // For retweet-text items the original's plain text goes to the action bar as the caption,
        // and authorView is not touched here; its current visibility still feeds showSourceIcon
        // below.
        if (item.getPrimaryItem().isRetweetText()) {
            FeedItem original = item.getPrimaryItem().findOriginal();
            String caption = original.getPlainText();
            if (!TextUtils.isEmpty(caption)) {
                actionBar.bindCaption(original, caption);
            }
        } else {
            StringUtils.setTextOrHide(authorView, buildCaption(item));
        }

        FeedSectionLink topicLink = item.getTopicSectionLink();
        // A missing topic link or an empty link title hides the tag; otherwise it is bound and
        // shown.
        if (topicLink == null || TextUtils.isEmpty(topicLink.title)) {
            topicTag.setVisibility(GONE);
        } else {
            topicTag.bind(section, item, topicLink);
            topicTag.setVisibility(VISIBLE);
        }
        // setSelected(true) runs whether or not the tag is visible.
        topicTag.setSelected(true);

        // Sets the initial pinned state from the item; onAttachedToWindow() keeps it updated
        // afterwards.
        if (item.getPinned()) {
            pinnedTag.setVisibility(VISIBLE);
        } else {
            pinnedTag.setVisibility(GONE);
        }

        FeedItem original = item.getPrimaryItem().findOriginal();
        ConfigService service = FlipboardManager.getInstance2().getConfigService(original.socialServiceName());

        // The icon needs a visible caption, an original not from a third-party service, a service
        // other than "googlereader" and a non-null icon URL; if any check fails the icon is
        // hidden.
        boolean showSourceIcon = authorView.getVisibility() == VISIBLE &&
                !original.isFromThirdPartyService() &&
                !"googlereader".equals(original.getService()) &&
                service.getIcon() != null;

        if (showSourceIcon) {
            ImageLoader.createRequestFactory(getContext()).fromUrl(service.getIcon()).intoMediaView(sourceIcon);
            sourceIcon.setVisibility(VISIBLE);
        } else {
            sourceIcon.setVisibility(GONE);
        }
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    /** Builds the caption from the title, the (linked) author name and the subtitle, separated by a divider. */
    private CharSequence buildCaption(FeedItem item) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String title = item.getStrippedTitle();
        // A null stripped title falls back to getFallbackTitle(); an empty one adds nothing.
        if (title == null) {
            title = AvatarDrawables.getFallbackTitle(item);
        }
        if (!TextUtils.isEmpty(title)) {
            builder.append(title);
        }
        if (!TextUtils.isEmpty(builder)) {
            builder.append(getResources().getText(StringIds.caption_separator));
        }

        FeedSectionLink link = item.getAuthorSectionLink();
        CharSequence authorName;

        // The author name becomes a link only when the author link's remoteid does not contain the
        // current section's remote id; otherwise the plain display name is used.
        if (link != null && !link.remoteid.contains(section.getRemoteId())) {
            authorName = SpannableTextUtils.linkifyIfEnabled(item.getAuthorDisplayName(),
                    Collections.singletonList(link),
                    section,
                    null,
                    "detail",
                    ContextCompat.getColor(getContext(), ColorIds.author_link),
                    false,
                    null);
        } else {
            authorName = item.getAuthorDisplayName();
        }

        // Author names containing the literal checked here are left out of the caption.
        if (authorName != null && !authorName.toString().contains("cdn.example")) {
            builder.append(authorName);
        }

        String subtitle = AvatarDrawables.getSubtitle(item);

        if (!TextUtils.isEmpty(subtitle)) {
            // The separator is added only when the builder already holds text, so a subtitle alone
            // appears without a leading separator.
            if (!TextUtils.isEmpty(builder)) {
                builder.append(getResources().getText(StringIds.caption_separator));
            }

            builder.append(subtitle);
        }
        return builder;
    }

    public boolean isLargeImage() {
        // Reflects the most recent onMeasure(); it is false before the first measure.
        return largeImage;
    }

    private boolean largeImage;

    /** Whether the item's image has roughly the aspect ratio of the given fractions of the screen. */
    public static boolean matchesAspectRatio(FeedItem item, float width, float height) {
        Image image = item.getAvailableImage();
        if (image == null) {
            return false;
        } else {
            DisplayMetrics displayMetrics = FlipboardManager.getInstance2().getAppResources().getDisplayMetrics();
            float density = displayMetrics.density;
            float deviceAspectRatio =
                    (StringUtils.getScreenWidth() * width / density)
                    /
                    (StringUtils.getScreenHeight() * height / density);
            return Math.abs(image.aspectRatio() - deviceAspectRatio) < 0.4f;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach subscribes to pinned updates for this item's id and sets the pinned tag's
        // visibility from every value emitted.
        section.observePinned(this, item.getId())
                .subscribe(this::setPinnedVisible);
    }

    private void setPinnedVisible(Boolean pinned) {
        if (pinned) {
            pinnedTag.setVisibility(VISIBLE);
        } else {
            pinnedTag.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Forwards clicks from the media view and the play button to this view's own click
        // handling.
        performClick();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        mediaView = findViewById(ViewIds.image_item_image);
        mediaView.setOnClickListener(this);
        mediaView.setOnLongClickListener(this);
        spacing = getResources().getDimensionPixelSize(DimenRes.item_spacing);
        overlay = findViewById(ViewIds.image_item_overlay);
        actionBar = findViewById(ViewIds.item_action_bar);
        pinnedTag = findViewById(ViewIds.image_item_pinned_tag);
        topicTag = findViewById(ViewIds.image_item_topic_tag);
        footer = findViewById(ViewIds.image_item_footer);
        sourceIcon = findViewById(ViewIds.image_item_source_icon);
        authorView = findViewById(ViewIds.image_item_caption);
        topPadding = getResources().getDimensionPixelSize(DimenRes.item_top_padding);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int h = b - t;

        // Example: height 1600 with no padding, action bar 120 and footer 200. The action bar
        // spans 1480 to 1600, the footer spans 1280 to 1480, and actionBarOffset ends at 1280, the
        // bottom edge of the free space.
        int actionBarOffset = h - getPaddingTop() - getPaddingBottom();

        int left = getPaddingLeft();
        int top = getPaddingTop();

        actionBarOffset = actionBarOffset - actionBar.getMeasuredHeight();
        actionBar.layout(0, actionBarOffset, actionBar.getMeasuredWidth(), actionBarOffset + actionBar.getMeasuredHeight());
        footer.layout(0, actionBarOffset - footer.getMeasuredHeight(), footer.getMeasuredWidth(), actionBarOffset);

        actionBarOffset = actionBarOffset - footer.getMeasuredHeight();
        if (!largeImage) {
            if (fullBleed) {
                top += topPadding;
            }
            // Center the image in the space above the footer
            int blankSpace = (actionBarOffset - spacing) - top;
            // Centers the image in the space above the footer, but never above top. With top 40,
            // spacing 16 and an image 800 high, blankSpace is 1224 and top becomes max(612 + 40 -
            // 400, 40) = 252.
            top = Math.max((blankSpace / 2) + top - (mediaView.getMeasuredHeight() / 2), top);
            mediaView.layout(left, top, left + mediaView.getMeasuredWidth(), top + mediaView.getMeasuredHeight());
            if (topicTag.getVisibility() != GONE) {
                // The topic tag sits spacing pixels above the image's bottom edge.
                int anchor = top + mediaView.getMeasuredHeight() - spacing;
                topicTag.layout(sidePadding, anchor - topicTag.getMeasuredHeight(), sidePadding + topicTag.getMeasuredWidth(), anchor);
            }
            if (pinnedTag.getVisibility() != GONE) {
                // The pinned tag sits above the footer, moved up by the topic tag's height plus
                // spacing when that tag is visible.
                int anchor = actionBarOffset - spacing;
                if (topicTag.getVisibility() != GONE) {
                    anchor -= (topicTag.getMeasuredHeight() + spacing);
                }
                pinnedTag.layout(sidePadding, anchor - pinnedTag.getMeasuredHeight(), sidePadding + pinnedTag.getMeasuredWidth(), anchor);
            }
        } else { // largeImage
            // In large-image mode the image starts at the top padding with its full measured size,
            // and both tags stack above the footer.
            mediaView.layout(left, top, left + mediaView.getMeasuredWidth(), top + mediaView.getMeasuredHeight());
            if (topicTag.getVisibility() != GONE) {
                int anchor = actionBarOffset - spacing;
                topicTag.layout(sidePadding, anchor - topicTag.getMeasuredHeight(), sidePadding + topicTag.getMeasuredWidth(), anchor);
            }
            if (pinnedTag.getVisibility() != GONE) {
                int anchor = actionBarOffset - spacing;
                if (topicTag.getVisibility() != GONE) {
                    anchor -= (topicTag.getMeasuredHeight() + spacing);
                }
                pinnedTag.layout(sidePadding, anchor - pinnedTag.getMeasuredHeight(), sidePadding + pinnedTag.getMeasuredWidth(), anchor);
            }
        }

        if (overlay.getVisibility() == VISIBLE) {
            // The overlay's bottom edge lines up with the image's bottom edge; onMeasure makes it
            // visible only in large-image mode.
            overlay.layout(0, mediaView.getBottom() - overlay.getMeasuredHeight(), overlay.getMeasuredWidth(), mediaView.getBottom());
        }

        if (playButton != null) {
            // Centered on the image's width and on its height from the top computed above; the
            // left padding is not added.
            int playButtonLeft = (mediaView.getMeasuredWidth() / 2) - (playButton.getMeasuredWidth() / 2);
            int playButtonTop = top + (mediaView.getMeasuredHeight() / 2) - (playButton.getMeasuredHeight() / 2);
            playButton.layout(playButtonLeft, playButtonTop, playButtonLeft + playButton.getMeasuredWidth(), playButtonTop + playButton.getMeasuredHeight());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return performLongClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int measuredWidth = width - getPaddingLeft() - getPaddingRight();
        int measuredHeight = height - getPaddingTop() - getPaddingBottom();
        // The action bar takes the full width exactly and at most the full height; its measured
        // height feeds both the image budget and the overlay height.
        actionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        measureChild(footer, widthMeasureSpec, heightMeasureSpec);

        // The image fills the whole view when full bleed or when it is not much wider than the view
        float deviceAspectRatio = width / (float) height;
        Image image = item.getAvailableImage();
        if (image != null) {
            float imageAspectRatio = image.getOriginal_width() / (float) image.getOriginal_height();
            largeImage = fullBleed || (imageAspectRatio - deviceAspectRatio < 0.4f);
        } else {
            largeImage = false;
        }

        // Inverted styling applies in large-image mode or when set through setInverted(). The
        // caption turns white over the image; otherwise it uses the theme's caption color.
        boolean invertedMode = largeImage || inverted;
        actionBar.setInverted(invertedMode);
        authorView.updateSpanColors(invertedMode);
        authorView.setTextColor(invertedMode ? Color.WHITE : ColorUtils.getThemeColor(getContext(), ColorRes2.caption_text_color));

        if (largeImage) {
            mediaView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
            overlay.setVisibility(VISIBLE);
            // The overlay is 1.5 times the action bar's height, for example 180 for a 120-pixel
            // bar.
            overlay.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (actionBar.getMeasuredHeight() * 1.5), MeasureSpec.EXACTLY));
        } else {
            // A fitted image may be at most the content height minus the action bar, the footer
            // and one spacing. If an AT_MOST measure yields zero height, it is measured again
            // EXACTLY to fill that budget.
            int imageHeight = measuredHeight - actionBar.getMeasuredHeight() - footer.getMeasuredHeight() - spacing;
            mediaView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.AT_MOST));
            if (mediaView.getMeasuredHeight() == 0) {
                mediaView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
            }
            overlay.setVisibility(GONE);
        }
        if (pinnedTag.getVisibility() == VISIBLE) {
            pinnedTag.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        }
        if (topicTag.getVisibility() == VISIBLE) {
            topicTag.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        }
        if (playButton != null) {
            playButton.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST));
        }
        // The view always takes the full size it is offered, in both modes.
        setMeasuredDimension(width, height);
    }

    /**
     * Takes effect on the next measure; this setter does not request a layout.
     */
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    /**
     * Takes effect on the next measure and layout; nothing here requests a layout.
     */
    public void setIsFullBleed(boolean fullBleed) {
        this.fullBleed = fullBleed;
    }
}
