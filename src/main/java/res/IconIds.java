package res;

/** The app's drawable resources, as aapt makes them from src/main/res. */
public final class IconIds extends R.drawable {
    private IconIds() {
    }
    public static final int more = R.drawable.ic_more;
    public static final int newComment = R.drawable.ic_new_comment;
    public static final int reply = R.drawable.ic_reply;
    public static final int shortcutIcon = R.drawable.shortcut_icon;
}
