package flipboard.gui;

public final class MagazineInfoViewModelKey {
    /**
     * Returns the key of the view model in the injected view-model map: its binary class name.
     */
    public static String getViewModelKey() {
        return MagazineInfoViewModelNames.getViewModelClassName();
    }
}
