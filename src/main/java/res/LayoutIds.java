package res;

/** The app's layout resources, as aapt makes them from src/main/res. */
public final class LayoutIds extends R.layout {
    private LayoutIds() {
    }
    public static final int packageAdItem = R.layout.package_ad_item;
}
