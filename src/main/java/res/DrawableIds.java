package res;

/** The app's drawable resources, as aapt makes them from src/main/res. */
public final class DrawableIds extends R.drawable {
    private DrawableIds() {
    }
}
