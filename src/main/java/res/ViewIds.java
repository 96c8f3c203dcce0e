/*
 * Gives the app's view id resources constant names that layout code reads. Because the class
 * extends R.id, every generated id is reachable through it, and the constants below are aliases
 * that hold the same int as the field they copy. Looking a view up by an alias or by the generated
 * name finds the same view.
 */
package res;

/** The app's id resources, as aapt makes them from src/main/res. */
public final class ViewIds extends R.id {
    /**
     * Private so the class serves only as a holder of static ids and is never instantiated.
     */
    private ViewIds() {
    }
    /** Flipboard TV home rows (flipboard.tv). */
    public static final int CAROUSEL_IMAGE = tv_carousel_image;
    /**
     * These unqualified names resolve to fields inherited from R.id. A generated id renamed in the
     * layouts must be renamed here too, or this class stops compiling.
     */
    public static final int CAROUSEL_TITLE = tv_carousel_title;
    public static final int CAROUSEL_DURATION = tv_carousel_duration;
    public static final int CAROUSEL_PUBLISHER_TITLE = tv_carousel_publisher_title;
    public static final int CAROUSEL_PUBLISHER_IMAGE = tv_carousel_publisher_image;
    public static final int CAROUSEL_TIMESTAMP = tv_carousel_timestamp;
    /**
     * The four tile ids are matched by their numeric suffix, so tile 2 is
     * tv_publisher_grid_tile_2. The image and title ids that follow have no number and are shared
     * by every tile.
     */
    public static final int PUBLISHER_GRID_TILE_1 = tv_publisher_grid_tile_1;
    public static final int PUBLISHER_GRID_TILE_2 = tv_publisher_grid_tile_2;
    public static final int PUBLISHER_GRID_TILE_3 = tv_publisher_grid_tile_3;
    public static final int PUBLISHER_GRID_TILE_4 = tv_publisher_grid_tile_4;
    public static final int PUBLISHER_GRID_TILE_IMAGE = tv_publisher_grid_tile_image;
    public static final int PUBLISHER_GRID_TILE_TITLE = tv_publisher_grid_tile_title;
    /**
     * The section grid has three slots. Slot n's tile, image and title ids all end in n: for
     * example, slot 3 uses tile_3, image_3 and title_3.
     */
    public static final int SECTION_GRID_TILE_1 = tv_section_grid_tile_1;
    public static final int SECTION_GRID_TILE_2 = tv_section_grid_tile_2;
    public static final int SECTION_GRID_TILE_3 = tv_section_grid_tile_3;
    public static final int SECTION_GRID_IMAGE_1 = tv_section_grid_image_1;
    public static final int SECTION_GRID_IMAGE_2 = tv_section_grid_image_2;
    public static final int SECTION_GRID_IMAGE_3 = tv_section_grid_image_3;
    public static final int SECTION_GRID_TITLE_1 = tv_section_grid_title_1;
    public static final int SECTION_GRID_TITLE_2 = tv_section_grid_title_2;
    public static final int SECTION_GRID_TITLE_3 = tv_section_grid_title_3;
    public static final int SECTION_ROW_AVATAR = tv_section_row_avatar;
    public static final int SECTION_ROW_TITLE = tv_section_row_title;
    public static final int SECTION_ROW_FOLLOW_BUTTON = tv_section_row_follow_button;
    /** Contributors list, JSON explorer, comments, compose and video screens (inject). */
    public static final int contributorList = R.id.contributor_list;
    /**
     * From here the ids are qualified with R.id. Each constant is the camelCase form of a
     * snake_case resource name.
     */
    public static final int followButton = R.id.follow_button;
    public static final int jsonExplorerContent = R.id.json_explorer_content;
    public static final int jsonExplorerItemImage = R.id.json_explorer_item_image;
    public static final int jsonExplorerItemSubtitle = R.id.json_explorer_item_subtitle;
    public static final int jsonExplorerItemTitle = R.id.json_explorer_item_title;
    public static final int jsonExplorerList = R.id.json_explorer_list;
    public static final int jsonExplorerProgress = R.id.json_explorer_progress;
    public static final int jsonExplorerSearch = R.id.json_explorer_search;
    public static final int jsonExplorerShare = R.id.json_explorer_share;
    public static final int manageContributorsItem = R.id.manage_contributors_item;
    public static final int nameText = R.id.name_text;
    public static final int searchItem = R.id.search_item;
    public static final int usernameText = R.id.username_text;
    public static final int vastDisplayUrl = R.id.vast_display_url;
    public static final int vastMoreLabel = R.id.vast_more_label;
    public static final int vastTitle = R.id.vast_title;
    public static final int videoHolder = R.id.video_holder;
    /** The section toolbar's density entry: SectionPage names it action_adjust_density, SectionPagerController action_density_settings. */
    public static final int action_density_settings = R.id.action_adjust_density;
}
