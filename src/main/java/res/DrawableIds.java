package res;

/** The app's drawable resources, as aapt makes them from src/main/res. */
public final class DrawableIds extends R.drawable {
    private DrawableIds() {
    }
    /** Flipboard TV table of contents close icon (flipboard.tv). */
    public static final int TOC_ICON = tv_toc_icon;
}
