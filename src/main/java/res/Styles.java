package res;

/**
 * The app's style resources, as aapt makes them from src/main/res, and the themes the dialogs use
 * under the names the code reads.
 */
public final class Styles extends R.style {
    /** Theme overlay of the alert dialogs that AlertDialogFragment builds. */
    public static final int ALERT_DIALOG = R.style.AlertDialogTheme;

    /** Window theme of the LoadingDialog: no title, transparent, dimmed behind. */
    public static final int LOADING_DIALOG = R.style.LoadingDialogTheme;

    private Styles() {
    }
}
