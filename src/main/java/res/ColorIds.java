package res;

/** The app's color resources, as aapt makes them from src/main/res. */
public final class ColorIds extends R.color {
    private ColorIds() {
    }
    /** ArticleLayoutView (flipboard.gui.section.item). */
    public static final int R = article_layout_title_inverted;
    public static final int r = article_layout_image_scrim;
    /** Contributors list, JSON explorer, comments, compose and video screens (inject). */
    public static final int removeAction = remove_action;
    public static final int snackbarBackground = snackbar_background;
    public static final int snackbarText = snackbar_text;
    public static final int undoAction = undo_action;
    public static final int videoBackground = video_background;
}
