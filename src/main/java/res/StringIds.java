package res;

/** The app's string resources, as aapt makes them from src/main/res. */
public final class StringIds extends R.string {
    private StringIds() {
    }
}
