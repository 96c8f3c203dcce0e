/*
 * Builds the rows of a content drawer list from a mixed list of drawer items. Each item's numeric
 * type picks both a view type for recycling and a binding branch in getView. That branch inflates
 * a layout, or reuses a recycled one, and fills it through a small holder class cached in the
 * view's tag. The item list is replaced or extended only on the main thread, and each change ends
 * with notifyDataSetChanged. Card, carousel and section rows open a guide through launchGuide, or
 * open the regional editions settings screen through one shared listener.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import util.RxUtils;
import dk.StringFormatter;
import dk.StringUtils;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.section.SectionLauncher;
import flipboard.gui.section.item.AutoScrollPager;
import flipboard.gui.section.item.PagerTouchInterceptLayout;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigBrick;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher;
import flipboard.model.DualBrick;
import flipboard.model.SearchResultHeader;
import flipboard.model.SectionListItem;
import flipboard.model.TripleBrick;
import flipboard.preference.FLPreferenceActivity;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSession;
import flipboard.util.FlipLogger;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import res.ColorIds;
import res.DimenIds;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

/**
 * Adapter over a list of ContentDrawerListItem. Row count, item ids and view types all derive from
 * the current contents of items.
 */
public class ContentDrawerAdapter2 extends BaseAdapter {

    /**
     * Logger for this adapter's debug output about icons, guide switch sizing and dual brick
     * padding.
     */
    private static FlipLogger LOG = FlipLogger.getLog("contentdrawer");
    protected FlipboardActivity activity;
    private LayoutInflater inflater;
    /**
     * Holds the list reference passed to the constructor, not a copy. setItems later clears and
     * refills this same list object.
     */
    private List<ContentDrawerListItem> items;
    private final String packageName;
    /**
     * The single placeholder row added by addNewSectionItem, or null when there is none. isEnabled
     * compares against it by identity so that this row cannot be clicked.
     */
    private ContentDrawerListItem addItem;
    /**
     * One listener shared by the guide switcher row and the guide switch row. Both open the
     * settings screen at its regional editions target.
     */
    private View.OnClickListener regionalEditionsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FLPreferenceActivity.start(ContentDrawerAdapter2.this.activity, FLPreferenceActivity.TargetScreen.RegionalEditions);
        }
    };
    /**
     * When non-null, this is appended with an underscore to the layout name handed to
     * SectionLauncher in showSimpleGuide.
     */
    public String guideName;
    /**
     * Decides whether the carousel pager sits inside a PagerTouchInterceptLayout. getView relies
     * on it when unwrapping a recycled carousel view, so it is final to keep both paths in
     * agreement.
     */
    private final boolean wrapCarousel;
    /**
     * The pager of the carousel row bound most recently, exposed to callers. setItems resets it to
     * null.
     */
    public AutoScrollPager carouselView;
    /**
     * When true, setItems narrows incoming items through keepRemoteFolders before storing them.
     */
    private boolean filterFolders;

    /**
     * Gets the LayoutInflater from the activity's system services and keeps the application
     * package name for later drawable lookups by name.
     */
    public ContentDrawerAdapter2(final FlipboardActivity activity, List<ContentDrawerListItem> items, String guideName, boolean wrapCarousel) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        // A null list becomes an empty ArrayList. getCount and the bounds checks can then read
        // items without a null test.
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        // getIdentifier in the default row uses this package name to resolve icon strings that
        // name a bundled drawable.
        packageName = FlipboardManager.getInstance().getApplicationContext().getPackageName();
        this.guideName = guideName;
        this.wrapCarousel = wrapCarousel;
    }

    /**
     * Throws a RuntimeException unless the calling thread is the main looper's thread. Every
     * method that changes items calls it first, because the list is read during layout on that
     * thread.
     */
    private static void assertUiThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("Only the UI thread is allowed to do this");
        }
    }

    /**
     * Returns a new list holding only the ConfigFolder entries whose remoteid is non-null, in
     * their original order. Every other item type is dropped, and the input list is not changed.
     */
    private static List<ContentDrawerListItem> keepRemoteFolders(List<ContentDrawerListItem> items) {
        List<ContentDrawerListItem> filteredList = new ArrayList<>(items);
        List<ContentDrawerListItem> removeList = new ArrayList<>();
        for (ContentDrawerListItem item : filteredList) {
            if (item instanceof ConfigFolder) {
                ConfigFolder folder = (ConfigFolder) item;
                if (folder.remoteid != null) {
                    removeList.add(item);
                }
            }
        }
        return removeList;
    }

    /**
     * Builds the byline for a child brick from the localized format string. It gives an empty
     * string unless the brick allows authors and has a section with an author display name.
     */
    private String authorLineForBrick(ConfigBrick brick) {
        if (brick.showAuthor && brick.section != null && brick.section.author != null && brick.section.author.authorDisplayName != null) {
            return StringFormatter.format(activity.getResources().getString(StringIds.author_byline_format), brick.section.author.authorDisplayName);
        }
        return "";
    }

    /**
     * Byline for a section. An attached brick with showAuthor false suppresses it. A section
     * without a brick still shows its author when one is present.
     */
    private String authorLine(ConfigSection section) {
        if ((section.brick != null) && (!section.brick.showAuthor)) {
            return "";
        }
        if (section.author != null && section.author.authorDisplayName != null) {
            return StringFormatter.format(activity.getResources().getString(StringIds.author_byline_format), section.author.authorDisplayName);
        }
        return "";
    }

    /**
     * Gives the section title unless an attached brick turns titles off. The value can be null
     * when the section has no title.
     */
    private static String sectionTitle(ConfigSection section) {
        if (section.brick != null && !section.brick.showTitle) {
            return "";
        }
        return section.title;
    }

    /**
     * Title of a child brick's section. It is empty when showTitle is false or the brick has no
     * section.
     */
    private static String brickTitle(ConfigBrick brick) {
        if (brick.showTitle && brick.section != null) {
            return brick.section.title;
        }
        return "";
    }

    /**
     * The layout name starts as simple_content_guide. For example, guideName "sports" gives
     * simple_content_guide_sports, which SectionLauncher receives together with the section built
     * from the drawer item.
     */
    private void showSimpleGuide(Context context, ConfigSection section) {
        String layout = ("simple_content_guide");
        if (guideName != null) {
            layout += "_" + guideName;
        }
        SectionLauncher.fromDrawerItem(section).open(context, layout);
    }

    /**
     * Appends one item on the main thread and refreshes the list. Duplicates are not checked.
     */
    public void addItem(ContentDrawerListItem o) {
        assertUiThread();
        items.add(o);
        notifyDataSetChanged();
    }

    /**
     * Adds the "new section" placeholder at the end only once. Later calls do nothing until
     * removeNewSectionItem or setItems clears addItem.
     */
    public void addNewSectionItem() {
        assertUiThread();
        if (addItem == null) {
            addItem = new SectionListItem();
            addItem.setTitle(activity.getString(StringIds.new_section_item_title));
            items.add(addItem);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, which is why hasStableIds reports false.
        return position;
    }

    /**
     * Maps item types to view types 0 to 9, so a recycled view always comes from a row with the
     * same holder class. For example, type 12 with a Top header gives 6 and any other header gives
     * 7. Type 4 gives 3 only when it has a brick and otherwise falls to 0 with the default rows.
     */
    @Override
    public int getItemViewType(int position) {
        // Positions outside the list fall back to view type 0 instead of throwing.
        if (position >= items.size() || items.isEmpty()) {
            return 0;
        }
        ContentDrawerListItem item = items.get(position);
        int type = item.getItemType();
        if (type == 2) {
            return 1;
        }
        else if (type == 13) {
            return 8;
        }
        else if (type == 1) {
            return 2;
        }
        else if (type == 4) {
            // A ConfigSection without a brick shares view type 0 with the default row. getView
            // sends it to the same default branch.
            return ((ConfigSection) item).brick != null ? 3 : 0;
        }
        else if (type == 10) {
            return 4;
        }
        else if (type == 11) {
            return 5;
        }
        else if (type == 12) {
            SearchResultHeader header = (SearchResultHeader) item;
            return header.type == SearchResultHeader.HeaderType.Top ? 6 : 7;
        }
        else if (type == 14) {
            return 9;
        }
        else {
            return 0;
        }
    }

    /**
     * Chooses a branch by item type; each branch reuses convertView and its tagged holder when
     * present, or inflates a fresh layout. The branch order here must match getItemViewType, or a
     * recycled view would be cast to the wrong holder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // For an out-of-range position the recycled view is returned unchanged, and it may be
        // null.
        if (position >= items.size() || items.isEmpty()) {
            return convertView;
        }
        final ContentDrawerListItem o = items.get(position);
        View v;

        // Carousel row. The pager is created in code and not inflated, and the card's sections are
        // rebound on every call.
        if (o.getItemType() == 14) {
            AutoScrollPager asp;
            if (convertView != null) {
                v = convertView;
                // A recycled carousel is unwrapped the same way it was built: the first child of
                // the wrapper when wrapCarousel is set, otherwise the view itself.
                asp = (AutoScrollPager) (wrapCarousel ? ((ViewGroup) convertView).getChildAt(0) : convertView);
            }
            else {
                asp = new AutoScrollPager(activity);
                v = asp;
                if (wrapCarousel) {
                    PagerTouchInterceptLayout wrap = new PagerTouchInterceptLayout(activity);
                    wrap.addView(v);
                    v = wrap;
                }
                // The row height is fixed at 200 dp converted to pixels, and the width fills the
                // list.
                v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, StringUtils.dpToPx(200.0F, activity)));

                // The top padding goes only on non-tablet devices and only when the view is first
                // created. Recycled carousels keep the padding they already have.
                if (FlipboardManager.getInstance().isNotTablet()) {
                    v.setPadding(0, activity.getResources().getDimensionPixelSize(DimenIds.carousel_top_padding), 0, 0);
                }
            }
            CarouselCard card = (CarouselCard) o;
            asp.setCardSections(card.sections);
            // Records the pager just bound, so carouselView follows the carousel row drawn last.
            carouselView = asp;
        }
        else if (o.getItemType() == 11) {
            // Static row without bound data
            if (convertView != null) {
                v = convertView;
            }
            else {
                // A static row has no data to bind, so a recycled view is returned as it is.
                v = inflater.inflate(LayoutIds.content_drawer_list_static_item, parent, false);
            }
        }
        else if (o.getItemType() == 12) {

            SearchResultHeader header = (SearchResultHeader) o;

            // A Top search header shows the title plus the icon of its service. Any other header
            // shows the title alone, without the category prefix.
            if (header.type == SearchResultHeader.HeaderType.Top) {
                TopSearchHeaderHolder holder;
                if (convertView != null) {
                    v = convertView;
                    holder = (TopSearchHeaderHolder) v.getTag();
                }
                else {
                    v = inflater.inflate(LayoutIds.content_drawer_list_header_with_icon, parent, false);
                    holder = new TopSearchHeaderHolder();
                    holder.icon = (FLMediaView) v.findViewById(ViewIds.icon);
                    holder.title = (CoverTextView) v.findViewById(ViewIds.text_title);
                    v.setTag(holder);
                }

                holder.title.setText(header.title);
                // The icon is shown only when the service is known and has an icon URL; otherwise
                // it is hidden, so a recycled view loses its old icon.
                ConfigService service = FlipboardManager.getInstance().getConfigService(header.service);
                if (service != null && service.getIcon() != null) {
                    ImageLoader.createRequestFactory(inflater.getContext()).fromUrl(service.getIcon()).intoMediaView(holder.icon);
                    holder.icon.setVisibility(View.VISIBLE);
                }
                else {
                    holder.icon.setVisibility(View.GONE);
                }

            }
            else {
                SearchHeaderHolder holder;
                if (convertView != null) {
                    v = convertView;
                    holder = (SearchHeaderHolder) v.getTag();
                }
                else {
                    v = inflater.inflate(LayoutIds.content_drawer_list_header, parent, false);
                    holder = new SearchHeaderHolder();
                    holder.title = (CoverTextView) v.findViewById(ViewIds.text_title);
                    v.setTag(holder);
                }

                String source = header.title;
                // Strips the category prefix and trims. For example, a title "News: Sports" with
                // categoryList "News:" becomes "Sports". A title that does not start with the
                // prefix is shown whole.
                if (source.startsWith(header.categoryList)) {
                    source = source.substring(header.categoryList.length()).trim();
                }
                holder.title.setText(source);
            }

        }
        else if (o.getItemType() == 13) {

            // Guide switcher
            GuideSwitcherHolder holder;
            if (convertView != null) {
                v = convertView;
                holder = (GuideSwitcherHolder) v.getTag();
            }
            else {
                v = inflater.inflate(LayoutIds.content_drawer_list_switcher, parent, false);
                holder = new GuideSwitcherHolder();
                holder.title = (FLTextView) v.findViewById(ViewIds.item_primary_text);
                holder.mainLayout = v.findViewById(ViewIds.layout_main);
                // The listeners are attached only at inflation. Every guide switcher row opens the
                // same screen, so recycled views need no rebinding.
                holder.title.setOnClickListener(regionalEditionsListener);
                holder.mainLayout.setOnClickListener(regionalEditionsListener);
                v.setTag(holder);
            }

            ContentDrawerListItemHeaderWithGuideSwitcher guide = (ContentDrawerListItemHeaderWithGuideSwitcher) o;
            holder.title.setText(guide.guideSwitcherItem.getTitle());

        }
        else if (o.getItemType() == 1) {

            HeaderHolder holder;
            if(convertView != null){
                v = convertView;
                holder = (HeaderHolder)v.getTag();
            }
            else {

                v = inflater.inflate(LayoutIds.content_drawer_list_header, parent, false);
                holder = new HeaderHolder();
                holder.title = (CoverTextView) v.findViewById(ViewIds.text_title);
                v.setTag(holder);
            }

            ContentDrawerListItemHeader header = (ContentDrawerListItemHeader) o;

            String userAccountName = header.category;
            // The title is made visible again first, because a recycled header may have been
            // hidden by the account branch.
            holder.title.setVisibility(View.VISIBLE);
            // A header whose category matches the localized account category, ignoring case, shows
            // the signed-in flipboard account. If that account is missing, the title is hidden.
            if (userAccountName != null && userAccountName.equalsIgnoreCase(activity.getResources().getString(StringIds.account_category))) {
                UserSession session = FlipboardManager.getInstance().getCurrentUser();
                if (session.hasAccount("flipboard")) {
                    Account account = session.findAccount("flipboard");

                    String userName = account.getName();
                    // The account name is preferred; the screen name is used when the name is null
                    // or empty.
                    String displayName = TextUtils.isEmpty(userName) ? account.getScreenName() : userName;
                    holder.title.setText(displayName);
                }
                else {
                    holder.title.setVisibility(View.GONE);
                }
            } else {
                holder.title.setText(header.title);
            }
        }
        else if (o.getItemType() == 2) {

            ItemHolder holder;
            if (convertView != null) {
                v = convertView;
                holder = (ItemHolder) v.getTag();
                // Clears the recycled icon before the new load, so the previous row's image does
                // not show while it loads.
                holder.icon.clearImage();
            }
            else {

                v = inflater.inflate(LayoutIds.content_drawer_list_item, parent, false);
                holder = new ItemHolder();
                v.setTag(holder);
                holder.icon = (FLMediaView) v.findViewById(ViewIds.item_icon);
                holder.primaryText = (CoverTextView) v.findViewById(ViewIds.item_primary_text);
                holder.secondaryText = (CoverTextView) v.findViewById(ViewIds.item_secondary_text);
                holder.root = (ViewGroup) v.findViewById(ViewIds.root);
            }

            FLMediaView icon = holder.icon;
            icon.setVisibility(View.VISIBLE);
            LOG.debug("o.getIcon %s",o.getIcon());
            ImageLoader.createRequestFactory(inflater.getContext()).fromUrl(o.getIcon()).intoMediaView(icon);

            ViewGroup.LayoutParams iconLayoutParams = icon.getLayoutParams();
            // Forces the icon to the service icon size in both directions, whatever size the
            // recycled view had.
            iconLayoutParams.width = activity.getResources().getDimensionPixelSize(DimenIds.service_icon_size);
            iconLayoutParams.height = activity.getResources().getDimensionPixelSize(DimenIds.service_icon_size);

            holder.primaryText.setText(o.getName());
            holder.secondaryText.setText(o.getDescription());
        }
        else if (o.getItemType() == 4 && ((ConfigSection) o).brick != null) {

            final ConfigSection section = (ConfigSection) o;
            CardViewHolder holder;
            if (convertView != null) {
                v = convertView;
                holder = (CardViewHolder) v.getTag();
            }
            else {
                v = inflater.inflate(LayoutIds.content_drawer_list_item_card, parent, false);
                holder = new CardViewHolder();
                v.setTag(holder);
                View leftContainer = v.findViewById(ViewIds.left_container);
                View middleContainer = v.findViewById(ViewIds.middle_container);
                View rightContainer = v.findViewById(ViewIds.right_container);
                Context context = inflater.getContext();
                holder.leftImage = (FLMediaView) leftContainer.findViewById(ViewIds.item_card_image);
                holder.leftImage.setForeground(ContextCompat.getDrawable(context, DrawableIds.card_image_foreground));
                holder.middleImage = (FLMediaView) middleContainer.findViewById(ViewIds.item_card_image);
                holder.middleImage.setForeground(ContextCompat.getDrawable(context, DrawableIds.card_image_foreground));
                holder.rightImage = (FLMediaView) rightContainer.findViewById(ViewIds.item_card_image);
                holder.rightImage.setForeground(ContextCompat.getDrawable(context, DrawableIds.card_image_foreground));
                holder.leftTitle = (FLStaticTextView) leftContainer.findViewById(ViewIds.item_card_title);
                holder.middleTitle = (FLStaticTextView) middleContainer.findViewById(ViewIds.item_card_title);
                holder.rightTitle = (FLStaticTextView) rightContainer.findViewById(ViewIds.item_card_title);
                holder.leftAuthor = (FLStaticTextView) leftContainer.findViewById(ViewIds.item_card_author);
                holder.middleAuthor = (FLStaticTextView) middleContainer.findViewById(ViewIds.item_card_author);
                holder.rightAuthor = (FLStaticTextView) rightContainer.findViewById(ViewIds.item_card_author);
                holder.leftVideoIcon = leftContainer.findViewById(ViewIds.item_card_video_icon);
                holder.middleVideoIcon = middleContainer.findViewById(ViewIds.item_card_video_icon);
                holder.rightVideoIcon = rightContainer.findViewById(ViewIds.item_card_video_icon);
                holder.cardContainer = (LinearLayout) v.findViewById(ViewIds.item_card_container);
                holder.middleContainer = middleContainer;
                holder.rightContainer = rightContainer;

                holder.subheadBackground = v.findViewById(ViewIds.item_card_subhead_bg);
                holder.subhead = (FLStaticTextView) v.findViewById(ViewIds.item_card_subhead);
                holder.leftTextContainer = leftContainer.findViewById(ViewIds.item_card_title_author_text_container);
                holder.middleTextContainer = middleContainer.findViewById(ViewIds.item_card_title_author_text_container);
                holder.rightTextContainer = rightContainer.findViewById(ViewIds.item_card_title_author_text_container);
            }
            // The subhead text and its background are shown or hidden together.
            if (!TextUtils.isEmpty(section.subhead)) {
                holder.subhead.setText(section.subhead);
                holder.subhead.setVisibility(View.VISIBLE);
                holder.subheadBackground.setVisibility(View.VISIBLE);
            }
            else {
                holder.subheadBackground.setVisibility(View.GONE);
                holder.subhead.setVisibility(View.GONE);
            }
            // The left image is cleared before the placeholder request, so a recycled card does
            // not flash the previous image.
            holder.leftImage.clearImage();

            ImageLoader.ImageRequest request = ImageLoader.createRequestFactory(activity)
                    .fromUrl(section.brick.getImageURL())
                    .centerCrop();

            request.placeholderResId(DrawableIds.card_image_placeholder).intoMediaView(holder.leftImage);
            holder.leftAuthor.setText(authorLine(section));
            holder.leftTitle.setText(sectionTitle(section));
            holder.leftVideoIcon.setVisibility(section.videoIcon ? View.VISIBLE : View.GONE);
            // The left text block stays visible when the brick allows either the author or the
            // title.
            boolean showSingleAuthorTitle = section.brick.showAuthor || section.brick.showTitle;
            holder.leftTextContainer.setVisibility(showSingleAuthorTitle ? View.VISIBLE : View.GONE);

            // Scales the left image to the parent's inner width while keeping the brick's aspect
            // ratio. For example, a parent 1080 wide with 24 px padding each side gives 1032. A
            // brick of 500 by 300 gives ratio 2.064 and a size of 1032 by 619. Before the parent
            // is measured, the step is skipped and no click listener is set on the left image.
            if (parent.getWidth() > 0 && section.brick.width > 0) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.leftImage.getLayoutParams();
                float containerWidthPx = parent.getWidth() - (holder.cardContainer.getPaddingLeft() + holder.cardContainer.getPaddingRight());
                float itemMaxWidth = section.brick.width;
                float itemMaxHeight = section.brick.height;
                float ratio = containerWidthPx / itemMaxWidth;
                if (layoutParams == null) {
                    layoutParams = new RelativeLayout.LayoutParams(Math.round(itemMaxWidth * ratio), Math.round(itemMaxHeight * ratio));
                }
                else {
                    layoutParams.width = Math.round(itemMaxWidth * ratio);
                    layoutParams.height = Math.round(itemMaxHeight * ratio);
                }
                holder.leftImage.setLayoutParams(layoutParams);
                // The listener is replaced on every bind, so a click opens the guide of the
                // section bound most recently.
                holder.leftImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchGuide(ContentDrawerAdapter2.this, activity, section);
                    }
                });
            }
            // A dual brick with a child splits the scaled size in half for the left and middle
            // images. With the 1032 by 619 example, integer division gives 516 by 309 each. The
            // split works on whatever size the left image holds at that moment.
            if (section.brick.isDualBrick()) {
                DualBrick brick = (DualBrick) section.brick;
                if (brick.childBrick != null) {
                    int halfWidth = holder.leftImage.getLayoutParams().width;
                    int halfHeight = holder.leftImage.getLayoutParams().height;
                    if (halfWidth > 0 && halfHeight > 0) {
                        halfWidth /= 2;
                        holder.leftImage.getLayoutParams().width = halfWidth;
                        halfHeight /= 2;
                        holder.leftImage.getLayoutParams().height = halfHeight;
                        LOG.debug("dual brick padding %s", holder.middleImage.getPaddingLeft());
                        holder.middleImage.getLayoutParams().width = halfWidth;
                        holder.middleImage.getLayoutParams().height = halfHeight;
                    }
                    holder.middleImage.clearImage();
                    ImageLoader.createRequestFactory(activity).fromUrl(brick.childBrick.getImageURL()).centerCrop().placeholderResId(DrawableIds.card_image_placeholder).intoMediaView(holder.middleImage);
                    holder.middleImage.setVisibility(View.VISIBLE);
                    holder.middleContainer.setVisibility(View.VISIBLE);
                    // The right container is hidden so only two columns take space in the row.
                    holder.rightContainer.setVisibility(View.GONE);

                    holder.middleAuthor.setText(authorLineForBrick(brick.childBrick));
                    holder.middleTitle.setText(brickTitle(brick.childBrick));
                    holder.middleVideoIcon.setVisibility(brick.childBrick.section.videoIcon ? View.VISIBLE : View.GONE);
                    boolean showDualAuthorTitle = brick.childBrick.showAuthor || brick.childBrick.showTitle;
                    holder.middleTextContainer.setVisibility(showDualAuthorTitle ? View.VISIBLE : View.GONE);

                    holder.middleImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchGuide(ContentDrawerAdapter2.this, activity, brick.childBrick.section);
                        }
                    });
                }
                else {
                    // A dual brick without a child shows only the left column.
                    holder.middleContainer.setVisibility(View.GONE);
                    holder.rightContainer.setVisibility(View.GONE);
                }
            }
            else if (section.brick.isTripleBrick()) {
                // Removes any row-level click listener, so clicks reach only the per-column image
                // listeners.
                v.setOnClickListener(null);
                int thirdWidth = holder.leftImage.getLayoutParams().width;
                int thirdHeight = holder.leftImage.getLayoutParams().height;
                // Divides the width by three and the height by three minus the triple brick offset
                // dimension. With the example, width 1032 becomes 344 and height 619 becomes 206
                // minus that offset. Middle and right then copy the left image's size.
                if (thirdWidth > 0 && thirdHeight > 0) {
                    thirdWidth /= 3;
                    holder.leftImage.getLayoutParams().width = thirdWidth;
                    holder.leftImage.getLayoutParams().height = thirdHeight / 3 - activity.getResources().getDimensionPixelSize(DimenIds.triple_brick_height_offset);
                    holder.middleImage.getLayoutParams().width = holder.leftImage.getLayoutParams().width;
                    holder.rightImage.getLayoutParams().width = holder.leftImage.getLayoutParams().width;
                    holder.middleImage.getLayoutParams().height = holder.leftImage.getLayoutParams().height;
                    holder.rightImage.getLayoutParams().height = holder.leftImage.getLayoutParams().height;
                }

                final TripleBrick brick = (TripleBrick) section.brick;
                // With only the second column present, the middle column is shown and the right
                // one stays INVISIBLE, so it keeps its space and the columns stay at thirds. When
                // the second column is null, both stay invisible, even if a third column exists.
                if (brick.secondColumn == null || brick.thirdColumn == null) {
                    if (brick.secondColumn != null) {
                        holder.middleImage.clearImage();
                        ImageLoader.createRequestFactory(activity).fromUrl(brick.secondColumn.getImageURL()).centerCrop().placeholderResId(DrawableIds.card_image_placeholder).intoMediaView(holder.middleImage);
                        holder.middleImage.setVisibility(View.VISIBLE);
                        holder.rightImage.setVisibility(View.INVISIBLE);
                        holder.middleContainer.setVisibility(View.VISIBLE);
                        holder.rightContainer.setVisibility(View.INVISIBLE);
                        holder.middleAuthor.setText(authorLineForBrick(brick.secondColumn));
                        holder.middleTitle.setText(brickTitle(brick.secondColumn));
                        holder.middleVideoIcon.setVisibility(brick.secondColumn.section.videoIcon ? View.VISIBLE : View.GONE);
                        showSingleAuthorTitle = brick.secondColumn.showAuthor || brick.secondColumn.showTitle;
                        holder.middleTextContainer.setVisibility(showSingleAuthorTitle ? View.VISIBLE : View.GONE);
                        holder.middleImage.setTag(brick.secondColumn.section);
                        holder.middleImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launchGuide(ContentDrawerAdapter2.this, activity, brick.secondColumn.section);
                            }
                        });
                    }
                    else {
                        // Clears both images, so recycled images do not show through the invisible
                        // columns.
                        holder.middleImage.clearImage();
                        holder.rightImage.clearImage();
                        holder.middleImage.setVisibility(View.INVISIBLE);
                        holder.rightImage.setVisibility(View.INVISIBLE);
                        holder.middleContainer.setVisibility(View.INVISIBLE);
                        holder.rightContainer.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    // Both extra columns present: both images load with placeholders and each
                    // column gets its own byline, title, video icon and click target.
                    holder.middleImage.clearImage();
                    ImageLoader.createRequestFactory(activity).fromUrl(brick.secondColumn.getImageURL()).centerCrop().placeholderResId(DrawableIds.card_image_placeholder).intoMediaView(holder.middleImage);
                    holder.rightImage.clearImage();
                    ImageLoader.createRequestFactory(activity).fromUrl(brick.thirdColumn.getImageURL()).centerCrop().placeholderResId(DrawableIds.card_image_placeholder).intoMediaView(holder.rightImage);
                    holder.middleImage.setVisibility(View.VISIBLE);
                    holder.rightImage.setVisibility(View.VISIBLE);
                    holder.middleContainer.setVisibility(View.VISIBLE);
                    holder.rightContainer.setVisibility(View.VISIBLE);
                    holder.middleAuthor.setText(authorLineForBrick(brick.secondColumn));
                    holder.middleTitle.setText(brickTitle(brick.secondColumn));
                    holder.middleVideoIcon.setVisibility(brick.secondColumn.section.videoIcon ? View.VISIBLE : View.GONE);

                    holder.rightAuthor.setText(authorLineForBrick(brick.thirdColumn));
                    holder.rightTitle.setText(brickTitle(brick.thirdColumn));
                    holder.rightVideoIcon.setVisibility(brick.thirdColumn.section.videoIcon ? View.VISIBLE : View.GONE);

                    showSingleAuthorTitle = brick.secondColumn.showAuthor || brick.secondColumn.showTitle;
                    holder.middleTextContainer.setVisibility(showSingleAuthorTitle ? View.VISIBLE : View.GONE);

                    boolean thirdColumnShowAuthorTitle = brick.thirdColumn.showAuthor || brick.thirdColumn.showTitle;

                    holder.rightTextContainer.setVisibility(thirdColumnShowAuthorTitle ? View.VISIBLE : View.GONE);

                    holder.middleImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchGuide(ContentDrawerAdapter2.this, activity, brick.secondColumn.section);
                        }
                    });
                    holder.rightImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchGuide(ContentDrawerAdapter2.this, activity, brick.thirdColumn.section);
                        }
                    });
                }
            }
            else {
                // A brick that is neither dual nor triple shows only the left column.
                holder.middleContainer.setVisibility(View.GONE);
                holder.rightContainer.setVisibility(View.GONE);
            }
        }
        else if (o.getItemType() == 10) {

            // Guide switch
            ItemHolder holder;
            LOG.debug("item type guideswitch convertview %s - %s",convertView,convertView != null ? convertView.getTag() : null);
            // The view is re-inflated when there is none to recycle or its root has not been laid
            // out yet. A recycled view is kept only if its root width is above zero.
            if (convertView == null || ((ItemHolder) convertView.getTag()).root.getWidth() <= 0) {
                v = inflater.inflate(LayoutIds.content_drawer_list_item_guide_switch, parent, false);
                holder = new ItemHolder();
                v.setTag(holder);
                holder.primaryText = (CoverTextView) v.findViewById(ViewIds.item_primary_text);
                holder.secondaryText = (CoverTextView) v.findViewById(ViewIds.item_secondary_text);
                holder.root = (ViewGroup) v.findViewById(ViewIds.item_container);
            }
            else {
                v = convertView;
                holder = (ItemHolder) v.getTag();
            }

            holder.primaryText.setText(o.getTitle());
            holder.secondaryText.setText(o.getDescription());
            // The root container is the click target for the regional editions screen.
            holder.root.setOnClickListener(regionalEditionsListener);
            LOG.debug("parent %s and root %s",parent.getWidth(), holder.root.getWidth());
            // If the parent is measured but the root still has zero width, it gets match-parent
            // width and wrap-content height, and a new layout pass is requested.
            if(parent.getWidth() > 0 &&  holder.root.getWidth() == 0){
                AbsListView.LayoutParams lpms = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.root.setLayoutParams(lpms);
                holder.root.requestLayout();
            }
        }
        else {

            // Default: sections, services and other items
            ItemHolder holder;
            // The default branch covers sections without a brick, services and every other item
            // type. Only ConfigSection rows get a follow button.
            boolean isSection = o instanceof ConfigSection;

            if (convertView != null) {
                v = convertView;
                holder = (ItemHolder) v.getTag();
                holder.icon.clearImage();
            }
            else {
                v = inflater.inflate(LayoutIds.content_drawer_list_item_1, parent, false);
                holder = new ItemHolder();
                v.setTag(holder);
                holder.primaryText = (CoverTextView) v.findViewById(ViewIds.item_primary_text);
                holder.titleSuffix = (CoverTextView) v.findViewById(ViewIds.item_secondary_text_2);
                holder.secondaryText = (CoverTextView) v.findViewById(ViewIds.item_secondary_text);
                holder.verifiedIcon = (FLMediaView) v.findViewById(ViewIds.item_verified);
                holder.icon = (FLMediaView) v.findViewById(ViewIds.item_icon);
                holder.unreadBadge = (CoverTextView) v.findViewById(ViewIds.item_notification_badge);
                holder.followButton = (FollowButton) v.findViewById(ViewIds.item_follow_button);
                holder.followButtonContainer = v.findViewById(ViewIds.item_follow_button_container);
                holder.root = (ViewGroup) v.findViewById(ViewIds.root);
            }

            if (isSection) {
                final ConfigSection section = (ConfigSection) o;
                // Make sure that we have a Section that we can use to follow
                String remoteid = String.valueOf(section.remoteid);
                // Looks up the user's section by remoteid converted with String.valueOf, which
                // yields the text "null" when remoteid is null.
                Section followSection = FlipboardManager.getInstance().getCurrentUser().findSection(remoteid);
                if (followSection == null) {
                    // When the user has no matching section, a new Section built from this config
                    // is registered as pending, so the follow button has one to act on.
                    followSection = new Section(section);
                    FlipboardManager.getInstance().getCurrentUser().addPendingSection(followSection);
                }
                holder.followButton.setVisibility(View.VISIBLE);
                // Tags follow actions from this row with the same source name as the guide
                // layout's base name.
                holder.followButton.setFrom("simple_content_guide");
                holder.followButton.setSection(followSection);
                holder.followButtonContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchGuide(ContentDrawerAdapter2.this, activity, section);
                    }
                });
            }
            else {
                // Hides the follow button for non-section items, since a recycled view may still
                // show it.
                holder.followButton.setVisibility(View.GONE);
            }
            CoverTextView primaryTextView = holder.primaryText;
            CoverTextView secondTextView = holder.secondaryText;
            FLMediaView iconImageView = holder.icon;

            if (primaryTextView != null) {
                String primaryText = o.getName();
                if (o instanceof ConfigService){
                    String serviceName = ((ConfigService) o).id;

                    // For three specific service ids, the display name is replaced by a fixed
                    // label with a beta suffix. Other services keep getName.
                    if("bluesky".equals(serviceName)){
                        primaryText = "Bluesky (beta)";
                    }
                    else if("pixelfed".equals(serviceName)){
                        primaryText = "Pixelfed (beta)";
                    }
                    else if("mastodon".equals(serviceName)){
                        primaryText = "Mastodon (beta)";
                    }

                }
                primaryTextView.setText(primaryText);
                // Disabled items get the disabled text color, and all others get the primary
                // color. It is set on every bind, so recycled rows do not keep an old color.
                primaryTextView.setTextColor(RxUtils.getColor(activity, o.isDisabled() ? ColorIds.text_disabled : ColorIds.text_primary));
            }

            if (secondTextView != null) {
                String description = o.getDescription();
                // The secondary line is hidden when the description is null or empty, instead of
                // leaving an empty gap.
                if (description != null && !description.isEmpty()) {
                    secondTextView.setVisibility(View.VISIBLE);
                    secondTextView.setText(o.getDescription());
                }
                else {
                    secondTextView.setVisibility(View.GONE);
                }
            }

            if (iconImageView != null && o.getIcon() != null) {
                iconImageView.setVisibility(View.VISIBLE);
                // An icon string is first resolved as a drawable name in the app package. A result
                // of 0 means no such drawable exists.
                int drawableIconId = activity.getResources().getIdentifier(o.getIcon(), "drawable", packageName);
                if (drawableIconId != 0) {
                    iconImageView.setBitmap(drawableIconId);
                }
                else if (o.getIcon() != null) {
                    String icon = o.getIcon();
                    // Icon strings that start with "http" load from the network. Any other
                    // unresolved string clears and hides the icon.
                    if (icon.startsWith("http")) {
                        ImageLoader.ImageRequestFactory imageDownload = ImageLoader.createRequestFactory(inflater.getContext());
                        // Sections with feed type "profile" ask the loader to keep the image's
                        // original size.
                        if (isSection && "profile".equals(((ConfigSection) o).feedType)) {
                            imageDownload.resizeToOriginal();
                        }

                        imageDownload.fromUrl(icon).intoMediaView(iconImageView);
                    }
                    else {
                        iconImageView.clearImage();
                        iconImageView.setVisibility(View.GONE);
                    }
                }
                else if (isSection) {
                    ConfigSection section = (ConfigSection) o;
                    if (section.remoteid != null) {
                        // Fallback use the service icon
                        ConfigService service = FlipboardManager.getInstance().getConfigService(String.valueOf(section.remoteid));
                        if (service != null) {
                            ImageLoader.ImageRequestFactory imageDownload = ImageLoader.createRequestFactory(inflater.getContext());
                            if ("profile".equals(section.feedType)) {
                                imageDownload.resizeToOriginal();
                            }
                            imageDownload.fromUrl(service.getIcon()).intoMediaView(iconImageView);
                        }
                    }
                    else {
                        iconImageView.clearImage();
                        iconImageView.setVisibility(View.GONE);
                    }
                }
                // The icon is forced to the item icon size, whichever source filled it.
                ViewGroup.LayoutParams iconLayoutParams = iconImageView.getLayoutParams();
                iconLayoutParams.width = activity.getResources().getDimensionPixelSize(DimenIds.item_icon_size);
                iconLayoutParams.height = activity.getResources().getDimensionPixelSize(DimenIds.item_icon_size);
            }
            else {
                iconImageView.setVisibility(View.GONE);
            }
            if (holder.titleSuffix != null) {
                String secondText = o.getTitleSuffix();
                if (secondText != null) {
                    holder.titleSuffix.setText(secondText);
                }
                else {
                    // Setting null clears a suffix left from a recycled row.
                    holder.titleSuffix.setText(null);
                }
            }
            FlipboardManager flip = FlipboardManager.getInstance();
            ConfigService service = flip.getConfigService(String.valueOf(o.getService()));
            FLMediaView verifiedImageView = holder.verifiedIcon;
            if (verifiedImageView != null) {
                // The verified badge needs both the verified flag and a service. The badge URL
                // comes from the config service looked up by the item's service name.
                if (o.isVerified() && o.getService() != null) {
                    ImageLoader.createRequestFactory(inflater.getContext()).fromUrl(service.getVerifiedImageURLOrDefault()).intoMediaView(verifiedImageView);
                    verifiedImageView.setVisibility(View.VISIBLE);
                }
                else {
                    verifiedImageView.setVisibility(View.GONE);
                }
            }
            CoverTextView unreadCount = holder.unreadBadge;
            // The badge shows only for services that support unread counts and when the count is
            // above zero. Counts of 1000 or more are capped at "999+", while 999 shows as "999".
            if (service.supportsUnreadCounts) {
                if (o.getUnreadCount() > 0) {
                    String intString = o.getUnreadCount() >= 1000 ? "999+" : Integer.toString(o.getUnreadCount());
                    unreadCount.setText(intString);
                    unreadCount.setVisibility(View.VISIBLE);
                }
                else {
                    unreadCount.setVisibility(View.GONE);
                }
            }
            else {
                unreadCount.setVisibility(View.GONE);
            }
            // Runs last so it overrides any earlier step that made the icon visible.
            if (o.hideImageURL()) {
                iconImageView.setVisibility(View.GONE);
            }
        }

        // INVISIBLE keeps the row's space in the list. Both branches set visibility, so a recycled
        // view never carries over the previous row's state.
        if (o.isInvisible()) {
            v.setVisibility(View.INVISIBLE);
        }
        else {
            v.setVisibility(View.VISIBLE);
        }

        return v;
    }

    /**
     * Static entry point used by the click listeners in getView. It forwards to showSimpleGuide on
     * the given adapter.
     */
    static void launchGuide(ContentDrawerAdapter2 that, Context context, ConfigSection section) {
        that.showSimpleGuide(context, section);
    }

    @Override
    public int getViewTypeCount() {
        // Must be greater than the largest value getItemViewType returns, which is 9.
        return 10;
    }

    @Override
    public ContentDrawerListItem getItem(int position) {
        // No bounds check here, so the list's own index check applies.
        return items.get(position);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Positions outside the list are disabled.
        if (position >= items.size() || items.isEmpty()) {
            return false;
        }
        ContentDrawerListItem item = items.get(position);
        // The new section placeholder, plain headers of type 1 and search headers of type 12 are
        // not clickable. All other rows are.
        return item != addItem &&
                item.getItemType() != 1 &&
                item.getItemType() != 12;
    }

    /**
     * Removes the placeholder if there is one and refreshes. A second call does nothing.
     */
    public void removeNewSectionItem() {
        assertUiThread();
        if (addItem != null) {
            items.remove(addItem);
            addItem = null;
            notifyDataSetChanged();
        }
    }

    /**
     * A null list is logged and ignored, so the current rows stay. Otherwise the stored list is
     * cleared and refilled in place.
     */
    public void setItems(List<ContentDrawerListItem> items) {
        assertUiThread();
        if (items != null) {
            // The filter runs on the incoming list before the stored list is cleared.
            if (filterFolders) {
                items = keepRemoteFolders(items);
            }
            // The placeholder reference is dropped together with the old contents, so
            // addNewSectionItem can add one again.
            this.items.clear();
            addItem = null;
            this.items.addAll(items);
            // The carousel pager is dropped until getView binds a carousel row again.
            carouselView = null;
            notifyDataSetChanged();
        }
        else {
            FlipLogger.main.warn("Tried to setItems to a null list in content drawer, ignoring");
        }
    }

    /**
     * Cached child views of the card layout for the left, middle and right columns, plus the
     * subhead and the container whose padding is used in the width calculation.
     */
    static class CardViewHolder {
        FLMediaView leftImage;
        FLMediaView middleImage;
        FLMediaView rightImage;
        FLStaticTextView leftTitle;
        FLStaticTextView middleTitle;
        FLStaticTextView rightTitle;
        FLStaticTextView leftAuthor;
        FLStaticTextView middleAuthor;
        FLStaticTextView rightAuthor;
        View leftVideoIcon;
        View middleVideoIcon;
        View rightVideoIcon;
        LinearLayout cardContainer;
        View middleContainer;
        View rightContainer;
        FLStaticTextView subhead;
        View subheadBackground;
        View leftTextContainer;
        View middleTextContainer;
        View rightTextContainer;
    }

    /**
     * Cached views of the guide switcher row. Its click listeners are attached once when the view
     * is created.
     */
    static class GuideSwitcherHolder {
        FLTextView title;
        View mainLayout;
    }

    /**
     * Holder shared by the default, type 2 and guide switch rows. Each layout fills only some
     * fields, and view types keep these rows from recycling into one another.
     */
    static class ItemHolder {
        FLMediaView icon;
        CoverTextView primaryText;
        CoverTextView titleSuffix;
        CoverTextView secondaryText;
        FLMediaView verifiedIcon;
        CoverTextView unreadBadge;
        FollowButton followButton;
        View followButtonContainer;
        ViewGroup root;
    }

    /**
     * Holder for plain headers of type 1. It uses the same layout as non-top search headers, but
     * its view type is different.
     */
    static class HeaderHolder {
        CoverTextView title;
    }

    /**
     * Holder for search headers that are not Top. Only the title is rebound.
     */
    static class SearchHeaderHolder {
        CoverTextView title;
    }

    /**
     * Holder for the Top search header, whose layout adds a service icon beside the title.
     */
    static class TopSearchHeaderHolder {
        FLMediaView icon;
        CoverTextView title;
    }
}
