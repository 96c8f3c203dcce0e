package res;

/** The app's bool resources, as aapt makes them from src/main/res. */
public final class BoolRes extends R.bool {
    private BoolRes() {
    }
}
