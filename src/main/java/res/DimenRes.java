package res;

/** The app's dimen resources, as aapt makes them from src/main/res. */
public final class DimenRes extends R.dimen {
    private DimenRes() {
    }
    /** Flipboard TV home carousels (flipboard.tv). */
    public static final int CAROUSEL_SPACING_LARGE = tv_carousel_spacing_large;
    public static final int CAROUSEL_SPACING_SMALL = tv_carousel_spacing_small;
}
