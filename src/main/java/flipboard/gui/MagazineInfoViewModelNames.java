/*
 * Returns a fixed, fully qualified class name, which MagazineInfoTitle translates.
 */
package flipboard.gui;

public final class MagazineInfoViewModelNames {
    public static String getViewModelClassName() {
        return "flipboard.gui.MagazineInfoViewModel";
    }
}
