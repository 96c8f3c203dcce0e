package flipcompose;

public final class ZentaFenViewModelKey {
    /**
     * Returns the key of the view model in the injected view-model map: its binary class name.
     */
    public static String getViewModelKey() {
        return "com.flipboard.flip_compose.viewmodel.ZentaFenViewModel";
    }
}
