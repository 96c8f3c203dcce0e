package res;

/** The app's styleable resources, as aapt makes them from src/main/res. */
public final class StyleableIds extends R.styleable {
    private StyleableIds() {
    }
}
