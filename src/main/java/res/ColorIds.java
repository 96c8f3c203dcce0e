package res;

/** The app's color resources, as aapt makes them from src/main/res. */
public final class ColorIds extends R.color {
    private ColorIds() {
    }
    /** Contributors list, JSON explorer, comments, compose and video screens (inject). */
    public static final int removeAction = remove_action;
    public static final int snackbarBackground = snackbar_background;
    public static final int snackbarText = snackbar_text;
    public static final int undoAction = undo_action;
    public static final int videoBackground = video_background;
}
