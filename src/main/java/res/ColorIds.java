package res;

/** The app's color resources, as aapt makes them from src/main/res. */
public final class ColorIds extends R.color {
    private ColorIds() {
    }
    /** ArticleLayoutView (flipboard.gui.section.item). */
    public static final int R = article_layout_title_inverted;
    public static final int r = article_layout_image_scrim;
}
