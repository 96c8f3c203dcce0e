package flipboard.activities;

import ei.b_2;

import vl.a_2;

public final class FirstLaunchCoverViewModelKey implements a_2 {
    /**
     * Returns the key of the FirstLaunchCoverViewModel.
     */
    public static String getViewModelKey() {
        // Derived only from the name that FirstLaunchCoverViewModelName returns.
        return b_2.c(FirstLaunchCoverViewModelName.getViewModelName());
    }
}
