package com.flipboard.evsafen;

public final class CustomFeedViewModelKey {
    /**
     * Returns the key of the view model in the injected view-model map: its binary class name.
     */
    public static String getViewModelKey() {
        return "com.flipboard.evsafen.CustomFeedViewModel";
    }
}
