package res;

/** The app's layout resources, as aapt makes them from src/main/res. */
public final class LayoutIds extends R.layout {
    private LayoutIds() {
    }
    /** Flipboard TV home rows (flipboard.tv). */
    public static final int CAROUSEL_ITEM_LARGE = tv_carousel_item_large;
    public static final int CAROUSEL_ITEM_SMALL = tv_carousel_item_small;
    public static final int PUBLISHER_GRID_ROW = tv_publisher_grid_row;
    public static final int SECTION_GRID_ROW = tv_section_grid_row;
    public static final int SECTION_ROW = tv_section_row;
}
