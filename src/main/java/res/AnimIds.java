package res;

/** The app's anim resources, as aapt makes them from src/main/res. */
public final class AnimIds extends R.anim {
    private AnimIds() {
    }
    /** VideoActivity's fade when it closes (inject). */
    public static final int fadeOut = android.R.anim.fade_out;
}
