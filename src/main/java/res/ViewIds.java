package res;

/** The app's id resources, as aapt makes them from src/main/res. */
public final class ViewIds extends R.id {
    private ViewIds() {
    }
}
