package res;

/** The app's dimen resources, as aapt makes them from src/main/res. */
public final class DimenIds extends R.dimen {
    private DimenIds() {
    }
    /** Contributors list, JSON explorer, comments, compose and video screens (inject). */
    public static final int busyViewSize = R.dimen.busy_view_size;
}
