package flipboard.activities;

public final class TopicPickerViewModelName {
    /**
     * Returns the binary name of the ViewModel.
     */
    public static String getViewModelName() {
        // The $ separates the nested class, as binary class names require.
        return "flipboard.activities.TopicPickerActivity$TopicPickerViewModel";
    }
}
