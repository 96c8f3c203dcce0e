package mentions;

public final class MentionsViewModelKey {
    /**
     * Returns the key of the view model in the injected view-model map: its binary class name.
     */
    public static String getViewModelKey() {
        return "com.flipboard.mentions.MentionsViewModel";
    }
}
