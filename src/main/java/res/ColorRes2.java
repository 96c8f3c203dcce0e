package res;

/** The app's color resources, as aapt makes them from src/main/res. */
public final class ColorRes2 extends R.color {
    private ColorRes2() {
    }
}
