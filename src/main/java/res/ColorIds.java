package res;

/** The app's color resources, as aapt makes them from src/main/res. */
public final class ColorIds extends R.color {
    private ColorIds() {
    }
}
