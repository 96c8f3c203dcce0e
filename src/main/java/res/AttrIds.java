package res;

/** The app's attr resources, as aapt makes them from src/main/res. */
public final class AttrIds extends R.attr {
    private AttrIds() {
    }
}
