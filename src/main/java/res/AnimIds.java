package res;

/** The app's anim resources, as aapt makes them from src/main/res. */
public final class AnimIds extends R.anim {
    private AnimIds() {
    }
}
