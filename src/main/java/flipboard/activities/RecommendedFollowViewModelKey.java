/*
 * Supplies RecommendedFollowViewModel's key, which is its binary class name from
 * RecommendedFollowViewModelName. Dagger's provides-null check throws if that name is null.
 */
package flipboard.activities;

import dagger.internal.Preconditions;

import vl.GeneratedFactory;

public final class RecommendedFollowViewModelKey implements GeneratedFactory {
    /**
     * Returns the key of the RecommendedFollowViewModel.
     */
    public static String getViewModelKey() {
        return Preconditions.checkNotNullFromProvides(RecommendedFollowViewModelName.getViewModelName());
    }
}
