/*
 * Gives readable aliases to layout ids. Because the class extends R.layout, the inherited fields
 * are in scope. That is why some values name a generated field unqualified while others write
 * R.layout, and both forms read the same id.
 */
package res;

/** The app's layout resources, as aapt makes them from src/main/res. */
public final class LayoutIds extends R.layout {
    /**
     * Only the static constants are meant to be read, so the class cannot be instantiated.
     */
    private LayoutIds() {
    }
    /**
     * Each alias holds the same int as its R.layout field, so inflating through either name gives
     * the same layout. Removing the layout from res makes this line fail to compile.
     */
    public static final int packageAdItem = R.layout.package_ad_item;
    public static final int LayoutCommunityHeader = R.layout.layout_community_header;
    public static final int recommendedMagazines = R.layout.recommended_magazines;
    public static final int packageItemImageFullPage = R.layout.package_item_image_full_page;
    public static final int packageItemImage = R.layout.package_item_image;
    public static final int packageGroupHeader = R.layout.package_group_header;
    public static final int shareActions = R.layout.share_actions;
    public static final int packageItemStatus = R.layout.package_item_status;
    public static final int packageItemStatusSmall = R.layout.package_item_status_small;
    public static final int packageItemStatusSection = R.layout.package_item_status_section;
    public static final int followDiscoveryList = R.layout.follow_discovery_list;
    /** Flipboard TV home rows (flipboard.tv). */
    public static final int CAROUSEL_ITEM_LARGE = tv_carousel_item_large;
    public static final int CAROUSEL_ITEM_SMALL = tv_carousel_item_small;
    public static final int PUBLISHER_GRID_ROW = tv_publisher_grid_row;
    public static final int SECTION_GRID_ROW = tv_section_grid_row;
    public static final int SECTION_ROW = tv_section_row;
    /** Contributors list, JSON explorer, comments, compose and video screens (inject). */
    public static final int activityVideo = R.layout.activity_video;
    public static final int contributorHeader = R.layout.contributor_header;
    public static final int contributorItem = R.layout.contributor_item;
    public static final int contributorsFragment = R.layout.contributors_fragment;
    public static final int jsonExplorer = R.layout.json_explorer;
    public static final int jsonExplorerListItem = R.layout.json_explorer_list_item;
    public static final int vastInfo = R.layout.vast_info;
}
