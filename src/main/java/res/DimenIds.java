package res;

/** The app's dimen resources, as aapt makes them from src/main/res. */
public final class DimenIds extends R.dimen {
    private DimenIds() {
    }
}
