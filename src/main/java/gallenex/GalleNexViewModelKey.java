package gallenex;

public final class GalleNexViewModelKey {
    /**
     * Returns the key of the view model in the injected view-model map: its binary class name.
     */
    public static String getViewModelKey() {
        return "flipboard.galleNex.GalleNexViewModel";
    }
}
