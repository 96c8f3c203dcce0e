package flipboard.activities;

public final class FirstLaunchCoverViewModelName {
    /**
     * Returns the binary name of the ViewModel.
     */
    public static String getViewModelName() {
        // The string must track the ViewModel class's binary name.
        return "flipboard.activities.FirstLaunchCoverViewModel";
    }
}
