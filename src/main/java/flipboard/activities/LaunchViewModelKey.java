package flipboard.activities;

import ei.b_2;

import vl.a_2;

public final class LaunchViewModelKey implements a_2 {
    /**
     * Returns the key of the LaunchViewModel.
     */
    public static String getViewModelKey() {
        // Derived only from the name that LaunchViewModelName returns.
        return b_2.c(LaunchViewModelName.getViewModelName());
    }
}
