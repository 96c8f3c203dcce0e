package res;

/** The app's id resources, as aapt makes them from src/main/res. */
public final class ViewIds extends R.id {
    private ViewIds() {
    }
    /** Flipboard TV home rows (flipboard.tv). */
    public static final int CAROUSEL_IMAGE = tv_carousel_image;
    public static final int CAROUSEL_TITLE = tv_carousel_title;
    public static final int CAROUSEL_DURATION = tv_carousel_duration;
    public static final int CAROUSEL_PUBLISHER_TITLE = tv_carousel_publisher_title;
    public static final int CAROUSEL_PUBLISHER_IMAGE = tv_carousel_publisher_image;
    public static final int CAROUSEL_TIMESTAMP = tv_carousel_timestamp;
    public static final int PUBLISHER_GRID_TILE_1 = tv_publisher_grid_tile_1;
    public static final int PUBLISHER_GRID_TILE_2 = tv_publisher_grid_tile_2;
    public static final int PUBLISHER_GRID_TILE_3 = tv_publisher_grid_tile_3;
    public static final int PUBLISHER_GRID_TILE_4 = tv_publisher_grid_tile_4;
    public static final int PUBLISHER_GRID_TILE_IMAGE = tv_publisher_grid_tile_image;
    public static final int PUBLISHER_GRID_TILE_TITLE = tv_publisher_grid_tile_title;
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
    /** ArticleLayoutView (flipboard.gui.section.item). */
    public static final int i8 = article_layout_attribution;
    public static final int j8 = article_layout_buttons;
    public static final int k8 = article_layout_excerpt;
    public static final int l8 = article_layout_flip;
    public static final int m8 = article_layout_image;
    public static final int n8 = article_layout_image_attribution;
    public static final int o8 = article_layout_overflow;
    public static final int p8 = article_layout_title;
}
