package res;

/** The app's menu resources, as aapt makes them from src/main/res. */
public final class MenuRes extends R.menu {
    private MenuRes() {
    }
    public static final int jsonExplorerMenu = R.menu.json_explorer_menu;
    public static final int contributorsMenu = R.menu.contributors_menu;
}
