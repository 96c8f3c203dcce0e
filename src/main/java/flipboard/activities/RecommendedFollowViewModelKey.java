package flipboard.activities;

import ei.b_2;

import vl.a_2;

public final class RecommendedFollowViewModelKey implements a_2 {
    /**
     * Returns the key of the RecommendedFollowViewModel.
     */
    public static String getViewModelKey() {
        // Derived only from the name that RecommendedFollowViewModelName returns.
        return b_2.c(RecommendedFollowViewModelName.getViewModelName());
    }
}
