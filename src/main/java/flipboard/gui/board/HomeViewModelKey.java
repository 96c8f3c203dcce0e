package flipboard.gui.board;

public final class HomeViewModelKey {
    /**
     * Returns the key of the view model in the injected view-model map: its binary class name.
     */
    public static String getViewModelKey() {
        return HomeViewModelKeys.viewModelKey();
    }
}
