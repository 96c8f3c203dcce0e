/*
 * Shows an album feed item as one carousel page: a title, a set of image views placed by a page
 * template, and either a header with buttons (tablet mode) or a bottom action bar (phone).
 * onFinishInflate finds the child views and hides the controls the current mode does not use. bind
 * must run next: it stores the section and item, switches to gallery mode when the first sub-item
 * has gallery customizations, and fills the text. The first onMeasure then builds a Group once,
 * from a custom template made of gallery frames or from the best-scoring standard template, and
 * inflates one media view per group item. Each later measure sizes those views to their template
 * areas, and onLayout places them below or above the text blocks through layoutMediaViews.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dk.CollectionUtils;
import util.HtmlUtils;
import dk.StringFormatter;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.ActionInfo;
import flipboard.gui.section.Group;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.ItemInfoView;
import flipboard.gui.section.CarouselActiveListener;
import flipboard.gui.section.SectionNavigation;
import flipboard.gui.section.SectionActionRouter;
import flipboard.gui.section.ShareAction;
import flipboard.gui.section.SectionPageTemplates;
import flipboard.model.Ad;
import flipboard.model.CustomizationsRenderHints;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.GalleryCustomizations;
import flipboard.model.ItemFromServer;
import flipboard.model.SectionPageTemplate;
import flipboard.service.AdManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import resources.R;

public class AlbumItemView extends ViewGroup implements CarouselPage, CarouselActiveListener {

    private FLStaticTextView titleText;
    private FLStaticTextView hostText;
    private ItemInfoView contentView;
    private ItemActionBar actionBar;
    private TopicTagView topicTagView;
    /**
     * Set by bind and read later by onMeasure and by the click handlers, so bind has to run before
     * the first measure or click.
     */
    Section section;
    FeedItem feedItem;
    private TextView countText;
    private View actionButton;
    private View itemClickArea;
    /**
     * Created on the first onMeasure, one view per group item; view i is sized and placed by
     * template area i.
     */
    private ArrayList<FLMediaView> mediaViews;
    /**
     * Null until the first onMeasure and then reused, so the template and media views are chosen
     * once, from the size and item seen at that first measure.
     */
    private Group group;
    /**
     * A copy of the page's click listener, so media views created later in onMeasure can be given
     * the same listener.
     */
    private View.OnClickListener clickListener;
    private boolean galleryMode = false;
    private View galleryFooter;
    /**
     * Stays zero unless bind finds a gallery description; it is added to the media height in the
     * portrait test and used as the footer's exact height.
     */
    private int footerHeight = 0;
    /**
     * Pixel sizes read once here; margin pads the text blocks and gutter separates media areas
     * that do not start at the left or top edge.
     */
    private final int margin;
    private final int gutter;

    public AlbumItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        margin = getResources().getDimensionPixelSize(R.dimen.section_page_margin);
        gutter = getResources().getDimensionPixelSize(R.dimen.section_page_area_gutter);
    }

    /**
     * Returns true for any page type.
     */
    public boolean supportsPage(int pageType) {
        return true; // accepts all
    }

    @Override
    public void bind(Section parentSection, Section section, final FeedItem feedItem) {
        // A null section or item makes bind do nothing, and the view stays unbound.
        if (section != null && feedItem != null) {
            this.section = section;
            this.feedItem = feedItem;

            // Only the first sub-item is checked for gallery customizations; an album with no
            // sub-items takes the normal path. Gallery mode hides every text and control widget so
            // the media fill the page.
            if (feedItem.getItems().size() > 0 && feedItem.getItems().get(0).getGalleryCustomizations() != null) {
                titleText.setVisibility(GONE);
                actionButton.setVisibility(GONE);
                itemClickArea.setVisibility(GONE);
                countText.setVisibility(GONE);
                hostText.setVisibility(GONE);
                actionBar.setVisibility(GONE);
                contentView.setVisibility(GONE);
                galleryMode = true;
                CustomizationsRenderHints hints = feedItem.getItems().get(0).getItemRenderHints();
                // The footer is added only when a description is present; without one footerHeight
                // stays zero and no footer view exists.
                if (hints != null && hints.getGalleryDescription() != null) {
                    footerHeight = getResources().getDimensionPixelSize(R.dimen.album_page_gallery_footer_margin);
                    setGalleryFooter(hints);
                }
            } else {
                // Normal path: the click area is tagged with the album item, and the content view
                // shows its text.
                itemClickArea.setTag(feedItem);
                contentView.setItem(section, feedItem);
            }
            titleText.setText(feedItem.getTitle());
            setTag(feedItem);

            // an album from a status without a detail link: let each item refer back to the status
            if (feedItem.getPrimaryItem().getDetailSectionLink() == null) {
                FeedItem original = feedItem.getPrimaryItem();
                if (original.isStatus()) {
                    for (FeedItem localSingleItem : feedItem.getItems()) { // each item
                        // Only sub-items with no referring items get the status as their referrer,
                        // so references that already exist are kept.
                        if (localSingleItem != null && localSingleItem.getReferredByItems() == null) {
                            localSingleItem.setReferredByItems(Collections.singletonList(original));
                        }
                    }
                }
            }

            // Shows the larger of the server total and the number of loaded sub-items; for example
            // a total of 3 with 5 loaded shows 5, and 0 hides the count.
            int numberOfTotalObjects = Math.max(feedItem.getTotalCount(), feedItem.getItems().size());
            if (numberOfTotalObjects > 0) {
                countText.setText(StringFormatter.format(getContext().getString(R.string.number_in_album), numberOfTotalObjects));
            } else {
                countText.setVisibility(GONE);
            }

            // context for the item click listener
            final FlipboardActivity context = (FlipboardActivity) getContext();
            // Tablet mode shows a host name, taken from the original item's display name or else
            // derived from its source URL; phone mode binds the action bar instead. When no name
            // is found, hostText keeps the visibility it already had.
            if (FlipboardManager.getInstance().isTabletMode()) {
                ItemFromServer original = feedItem.getPrimaryItem().findOriginal();
                String hostDisplayName = null;
                if (original.getHostDisplayName() != null) {
                    hostDisplayName = original.getHostDisplayName();
                } else if (original.getSourceURL() != null) {
                    hostDisplayName = HtmlUtils.getDisplayHost(original.getSourceURL());
                } else if (original.getSourceURL() != null) {
                    hostDisplayName = HtmlUtils.getDisplayHost(original.getSourceURL());
                }
                if (hostDisplayName != null) {
                    hostText.setVisibility(VISIBLE);
                    hostText.setText(hostDisplayName);
                }
                // Clicks on the item area are routed through openItem with the activity captured
                // above.
                itemClickArea.setOnClickListener(v -> openItem(context, section, feedItem, v));
            } else {
                actionBar.bind(section, feedItem, this);
            }

            FeedSectionLink topicSectionLink = feedItem.getTopicSectionLink();
            if (topicSectionLink != null && !TextUtils.isEmpty(topicSectionLink.title)) {
                topicTagView.bind(section, feedItem, topicSectionLink);
                topicTagView.setVisibility(VISIBLE);
            } else {
                topicTagView.setVisibility(GONE);
            }
            // Selected is set whether the tag view is shown or hidden.
            topicTagView.setSelected(true);
        }
    }

    /**
     * Builds navigation info tagged "layout" and hands the router a FeedItemInfo that carries the
     * album, this page as the source view, and the item's topic name.
     */
    private void openItem(FlipboardActivity context, Section section, FeedItem feedItem, View view) {
        SectionNavigation navInfo = new SectionNavigation(context, section, "layout");
        SectionActionRouter.handleFlipInfo(navInfo, new ActionInfo.FeedItemInfo(feedItem, null, this, feedItem.getTopicName()));
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Always reports the page as interactive.
     */
    public boolean isInteractive() {
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);

        // Padding is cleared because onLayout adds its own margins and measures child positions
        // from the view's edges.
        setPadding(0, 0, 0, 0);
        // Later code uses each of these children without null checks, so the inflated layout has
        // to contain every id.
        contentView = (ItemInfoView) findViewById(R.id.static_text_view);
        hostText = (FLStaticTextView) findViewById(R.id.album_page_host_name);
        countText = (TextView) findViewById(R.id.album_page_number);
        actionButton = findViewById(R.id.shareButton);
        itemClickArea = findViewById(R.id.item_click_area);
        titleText = (FLStaticTextView) findViewById(R.id.album_page_title_text);
        actionBar = (ItemActionBar) findViewById(R.id.album_page_action_bar);
        topicTagView = (TopicTagView) findViewById(R.id.album_page_topic_tag_view);

        // Phone mode hides the tablet header controls and the content view. Tablet mode hides the
        // action bar and wires the share button to open the share sheet, using the section and
        // feedItem fields as they are at click time.
        if (!FlipboardManager.getInstance().isTabletMode()) {
            actionButton.setVisibility(GONE);
            itemClickArea.setVisibility(GONE);
            countText.setVisibility(GONE);
            hostText.setVisibility(GONE);
            contentView.setVisibility(GONE);
        } else {
            actionBar.setVisibility(GONE);
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SectionNavigation navInfo = new SectionNavigation((FlipboardActivity) getContext(), section, "layout");
                    SectionActionRouter.handleShareInfo(navInfo, new ShareAction.SheetInfo(feedItem));
                }

            });
        }
    }

    /**
     * The footer is inflated once without being attached to a parent, then added as a child, and
     * reused on later binds; only its texts and button are refreshed.
     */
    private void setGalleryFooter(CustomizationsRenderHints hints) {
        if (galleryFooter == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            galleryFooter = inflater.inflate(R.layout.carousel_item_above_the_fold_gallery_footer, this, false);
            galleryFooter.setOnClickListener(null);
            this.addView(galleryFooter);
        }

        FLTextView titleTextView = (FLTextView) galleryFooter.findViewById(R.id.gallery_title);
        FLTextView descriptionTextView = (FLTextView) galleryFooter.findViewById(R.id.gallery_description);
        Button clickOutButton = (Button) galleryFooter.findViewById(R.id.gallery_click_out_button);

        String description = hints.getGalleryDescription();
        // A null or empty description or title hides its text view instead of showing blank space.
        if (TextUtils.isEmpty(description)) {
            descriptionTextView.setVisibility(GONE);
        } else {
            descriptionTextView.setText(description);
        }

        final String title = hints.getGalleryTitle();
        if (TextUtils.isEmpty(title)) {
            titleTextView.setVisibility(GONE);
        } else {
            titleTextView.setText(title);
        }

        final String buttonLabel = hints.getGalleryClickOutButtonText();
        final String clickOutUrl = hints.getGalleryClickOutButtonURL();
        // The button is hidden when either the label or the URL is empty.
        if (TextUtils.isEmpty(buttonLabel) || TextUtils.isEmpty(clickOutUrl)) {
            clickOutButton.setVisibility(GONE);
        } else {
            clickOutButton.setText(buttonLabel);
            final String finalClickOutUrl = clickOutUrl;
            clickOutButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the item carries an ad, the URL opens through AdManager and the click is
                    // logged with the ad's tracking values. Otherwise the app's URL handler is
                    // tried first under "advertisement", and a generic ACTION_VIEW intent starts
                    // only when that handler declines the URL.
                    Ad ad = feedItem.getFlintAd();
                    if (ad != null) {
                        AdManager.openAdUrl((FlipboardActivity) getContext(), section, ad, finalClickOutUrl);
                        AdManager.logAdClick(ad.click_value, ad.click_tracking_urls, ad, false);
                    } else {
                        if (!FlipboardUrlHandler.handleUrl(getContext(), Uri.parse(finalClickOutUrl), "advertisement", null)) {
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(finalClickOutUrl)));
                        }
                    }
                }
            });
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Coordinates are relative to this view; y begins one margin below the top.
        int w = right - left;
        int h = bottom - top;
        int y = margin;

        // Phone mode stacks from the bottom: action bar, then content, title, the media region,
        // and the topic tag overlaid near the bottom of the media. For example, with h 1000, an
        // action bar of 120, a zero-height content view, a title of 80 and margin 16: the title
        // top is 800, the media get height 784, and the tag bottom is 768.
        if (!FlipboardManager.getInstance().isTabletMode()) {
            if (galleryMode) {
                // In gallery mode the media fill the height above the footer, or the whole height
                // when there is no footer.
                if (galleryFooter != null) {
                    int galleryHeight = galleryFooter.getMeasuredHeight();
                    int galleryTop = h - galleryHeight;
                    layoutMediaViews(0, w, galleryTop);
                    galleryFooter.layout(0, galleryTop, galleryFooter.getMeasuredWidth(), galleryTop + galleryFooter.getMeasuredHeight());
                } else {
                    layoutMediaViews(0, w, h);
                }
            } else {

                int actionBarTop = h - actionBar.getMeasuredHeight();
                actionBar.layout(0, actionBarTop, actionBar.getMeasuredWidth(), actionBarTop + actionBar.getMeasuredHeight());

                int contentTop = actionBarTop - contentView.getMeasuredHeight();
                contentView.layout(0, contentTop, w, actionBarTop);
                int titleTop = contentTop - titleText.getMeasuredHeight();
                titleText.layout(margin, titleTop, margin + titleText.getMeasuredWidth(), contentTop);
                layoutMediaViews(0, w, titleTop - margin);

                int topicTagBottom = titleTop - 2 * margin;
                topicTagView.layout(margin, topicTagBottom - topicTagView.getMeasuredHeight(), margin + topicTagView.getMeasuredWidth(), topicTagBottom);
            }
        } else {
            // Tablet mode places the title at the top-left inside the margins with the host below
            // it; y tracks the bottom of this text column.
            y += titleText.getMeasuredHeight();
            titleText.layout(margin, margin, margin + titleText.getMeasuredWidth(), y);

            int y2 = y;
            y += hostText.getMeasuredHeight();
            // The host's measured height is added to y whether or not the host is shown.
            if (hostText.getVisibility() != View.GONE) {
                hostText.layout(margin, y2, margin + hostText.getMeasuredWidth(), y);
            }

            // The controls are placed right to left from the right margin, with a margin gap after
            // each one.
            int x2 = w - margin;
            // Worked example: with margin 16 and the tallest button 40, y2 is 56 and the buttons
            // center at 36.
            y2 = margin + CollectionUtils.max(actionButton.getMeasuredHeight(), itemClickArea.getMeasuredHeight(), countText.getMeasuredHeight());
            for (View v : new View[]{actionButton, itemClickArea, countText}) {
                int vw = v.getMeasuredWidth();
                // (y2 + margin) / 2 is the middle of the band from margin down to y2.
                int centerY = (y2 + margin) / 2;
                v.layout(x2 - vw, centerY - v.getMeasuredHeight() / 2, x2, centerY + v.getMeasuredHeight() / 2);
                x2 -= vw + margin;
            }

            // Content starts below whichever is taller, the text column or the control row; the
            // media take the rest after one more margin.
            int headerBottom = Math.max(y2, y) + contentView.getMeasuredHeight();
            contentView.layout(margin, Math.max(y2, y), margin + contentView.getMeasuredWidth(), headerBottom);

            layoutMediaViews(headerBottom + margin, w, h - (headerBottom + margin));
        }
    }

    /**
     * Turns each area's fractional x and y into pixels over w and the region height passed as
     * bottom, adds the gutter when the area does not start at the left or top edge, and shifts it
     * down by offsetTop. Sizes come from onMeasure, so the first measure must have built
     * mediaViews and group. For example, x 0.25 with w 1000 and gutter 8 gives left 258.
     */
    private void layoutMediaViews(int offsetTop, int w, int bottom) {
        boolean isPortrait = w < bottom + footerHeight;
        int i = 0;
        for (int len = mediaViews.size(); i < len; i++) {
            View v = mediaViews.get(i);
            // position children according to template
            SectionPageTemplate.Area area = group.getTemplate().getAreas(isPortrait).get(i);
            int areaX = (int) (area.getX(isPortrait) * w);
            if (area.getX(isPortrait) > 0) {
                areaX += gutter;
            }
            int areaY = (int) (area.getY(isPortrait) * bottom);
            if (area.getY(isPortrait) > 0) {
                areaY += gutter;
            }
            areaY += offsetTop;
            v.layout(areaX, areaY, areaX + v.getMeasuredWidth(), areaY + v.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The page takes the full size offered and gives its children AT_MOST specs of that same
        // size.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);

        // On phone these three controls are not measured here, so the widths subtracted below are
        // whatever they last measured.
        if (FlipboardManager.getInstance().isTabletMode()) {
            actionButton.measure(widthMeasureSpec, heightMeasureSpec);
            itemClickArea.measure(widthMeasureSpec, heightMeasureSpec);
            countText.measure(widthMeasureSpec, heightMeasureSpec);
        }

        topicTagView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.UNSPECIFIED));

        // The width left for the title is w minus four margins and the three control widths; for
        // example 800 − 64 − (48 + 48 + 60) = 580.
        int remainingWidth = w - margin - actionButton.getMeasuredWidth() - margin
                - itemClickArea.getMeasuredWidth() - margin
                - countText.getMeasuredWidth() - margin;
        // Reads feedItem, so bind must have run before the first measure.
        int titleChars = feedItem.getTitle() != null ? feedItem.getTitle().length() : 0;

        if (!FlipboardManager.getInstance().isTabletMode()) {
            // On phone a title of 80 or more characters uses the extra-small text size.
            if (titleChars >= 80) {
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.album_page_title_text_size_xsmall));
            } else {
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.album_page_title_text_size_small));
            }
        }
        titleText.measure(MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
        if (FlipboardManager.getInstance().isTabletMode()) {
            hostText.measure(MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
        }
        // h2 is the height of the text column and y the height of the tallest control; both are
        // taken away from the media height below.
        int h2 = titleText.getMeasuredHeight() + hostText.getMeasuredHeight();
        int y = CollectionUtils.max(actionButton.getMeasuredHeight(), itemClickArea.getMeasuredHeight(), countText.getMeasuredHeight());


        if (galleryMode) {
            /* the flow for gallery items is slightly different, since we may have a footer
             * which changes the layout enough that we need to special case it here
             */
            if (galleryFooter != null) {
                // With a footer, the media height is reduced by the footer height.
                int footerTop = h - footerHeight;
                h = footerTop;
            }
        } else {
            // Tablet mode subtracts two margins, the taller of the text column and the control
            // row, and the content height; for example 1200 − 32 − max(100, 48) − 200 = 868.
            if (FlipboardManager.getInstance().isTabletMode()) {
                contentView.measure(MeasureSpec.makeMeasureSpec(w - 2 * margin, MeasureSpec.EXACTLY), heightMeasureSpec);
                h -= 2 * margin;
                h -= Math.max(h2, y);
                h -= contentView.getMeasuredHeight();
            } else {
                actionBar.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));

                // Phone mode subtracts the text column, one margin and the action bar.
                h -= h2;
                h -= margin;
                h -= actionBar.getMeasuredHeight();
            }
        }

        // The page counts as portrait when its width is less than the media height plus the footer
        // height.
        boolean isPortrait = w < h + footerHeight;

        // The group is built only once; later measures skip straight to sizing the existing media
        // views.
        if (group == null) {
            if (galleryMode) {
                // Gallery areas come from each item's first customization frame (x, y, width,
                // height as fractions). Only four-element frames make an area; items without one
                // are left off the page.
                ArrayList<SectionPageTemplate.Area> areas = new ArrayList<>();
                ArrayList<FeedItem> framedItems = new ArrayList<>();
                for (int i = 0; i < feedItem.getItems().size(); i++) {
                    FeedItem localSingleItem = feedItem.getItems().get(i);
                    if (localSingleItem.getGalleryCustomizations() != null && !localSingleItem.getGalleryCustomizations().isEmpty()) {
                        GalleryCustomizations customizations = localSingleItem.getGalleryCustomizations().get(0);
                        List<Float> frame = customizations.getFrame();
                        if (frame != null && frame.size() == 4) {
                            SectionPageTemplate.Area area = new SectionPageTemplate.Area(frame.get(0), frame.get(1), frame.get(2), frame.get(3), true, false, false);
                            areas.add(area);
                            framedItems.add(localSingleItem);
                        }
                    }
                }

                SectionPageTemplate template = new SectionPageTemplate("StoryBoard", "Custom StoryBoard Layout", Collections.singletonList("Custom"), areas, null, true, true, 0, w, 0, h, 0f, false, false);
                group = new Group(section, template, framedItems, null, isPortrait, w, h, true);
            } else {
                // Every standard template is scored; single-area templates count only when the
                // album has at most one item. The highest score wins, and a tie keeps the earlier
                // template.
                int bestScore = Integer.MIN_VALUE;
                for (SectionPageTemplate spt : SectionPageTemplates.templates) {
                    if (spt.getAreas().size() > 1 || feedItem.getItems().size() <= 1) {
                        Group candidate = new Group(section, spt, feedItem.getItems(), null, isPortrait, w, h, false);
                        if (candidate.getScore() > bestScore) {
                            group = candidate;
                            bestScore = candidate.getScore();
                        }
                    }
                }
            }

            // One media view per group item, in group order; the group may hold fewer items than
            // the album.
            mediaViews = new ArrayList<>(group.items.size());
            for (int i = 0, len = group.items.size(); i < len; i++) {
                FLMediaView mediaView = (FLMediaView) inflate(getContext(), R.layout.item_section_header_responsive_image, null);
                mediaViews.add(mediaView);
                // The click listener is attached only if it was set before this first measure.
                if (clickListener != null) {
                    mediaView.setTag(group.items.get(i));
                    mediaView.setOnClickListener(clickListener);
                }
                FeedItem item = group.items.get(i);
                // Starts loading the item's available image into its media view.
                ImageLoader.createRequestFactory(getContext()).fromImage(item.getAvailableImage()).intoMediaView(mediaView);
                mediaView.setTag(item);
                addView(mediaView);
            }
            // Brought to the front so the topic tag draws over the media views added after it.
            bringChildToFront(topicTagView);
        }

        // Each media view gets an exact size from its area. For example, with w 1000 and gutter 8,
        // an area at x 0.25 with width 0.5 gets min(750, 500) − 8 = 492, which layout places from
        // 258 to 750.
        int i = 0;
        for (int len = mediaViews.size(); i < len; i++) {
            View v = mediaViews.get(i);
            // position children according to template
            SectionPageTemplate.Area area = group.getTemplate().getAreas(isPortrait).get(i);
            int areaX = (int) (area.getX(isPortrait) * w);
            int areaY = (int) (area.getY(isPortrait) * h);
            // An area whose edge sums exactly to 1 is treated as touching the right or bottom edge
            // and takes all remaining pixels, so rounding leaves no leftover strip.
            boolean bottomAligned = Float.compare(area.getY(isPortrait) + area.getHeight(isPortrait), 1) == 0;
            boolean rightAligned = Float.compare(area.getX(isPortrait) + area.getWidth(isPortrait), 1) == 0;
            int innerW;
            if (rightAligned) {
                innerW = w - areaX;
            } else {
                innerW = Math.min(w - areaX, (int) (area.getWidth(isPortrait) * w));
                if (area.getX(isPortrait) > 0) {
                    innerW -= gutter;
                }
            }
            int innerH;
            if (bottomAligned) {
                innerH = h - areaY;
            } else {
                innerH = Math.min(h - areaY, (int) (area.getHeight(isPortrait) * h));
                if (area.getY(isPortrait) > 0) {
                    innerH -= gutter;
                }
            }
            v.measure(MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(innerH, MeasureSpec.EXACTLY));
        }

        if (galleryFooter != null) {
            // The footer is measured to the full width and exactly footerHeight, which matches the
            // space taken from the media height above.
            galleryFooter.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(footerHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void setCarouselPageActive(boolean active) {
        // Forwards the active state to each media view; mediaViews exists only after the first
        // measure.
        for (FLMediaView mediaView : mediaViews) {
            mediaView.setActive(active);
        }
    }

    @Override
	public void setOnClickListener(OnClickListener listener) {
		// The listener is also kept so media views created later can use it.
		super.setOnClickListener(listener);
		clickListener = listener;
	}
}
