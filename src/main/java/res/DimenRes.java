package res;

/** The app's dimen resources, as aapt makes them from src/main/res. */
public final class DimenRes extends R.dimen {
    private DimenRes() {
    }
    /** Flipboard TV home carousels (flipboard.tv). */
    public static final int CAROUSEL_SPACING_LARGE = tv_carousel_spacing_large;
    public static final int CAROUSEL_SPACING_SMALL = tv_carousel_spacing_small;
    /** ArticleLayoutView (flipboard.gui.section.item). */
    public static final int N = article_layout_gap;
    public static final int L = article_layout_padding;
    public static final int H0 = article_layout_title_small;
    public static final int D0 = article_layout_title_large;
    public static final int F0 = article_layout_title_medium;
}
