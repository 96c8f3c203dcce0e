/*
 * Returns FirstLaunchCoverViewModel's binary class name as its key. The name goes through Dagger's
 * provides-null check, which throws if it is null.
 */
package flipboard.activities;

import dagger.internal.Preconditions;

import vl.GeneratedFactory;

public final class FirstLaunchCoverViewModelKey implements GeneratedFactory {
    /**
     * Returns the key of the FirstLaunchCoverViewModel.
     */
    public static String getViewModelKey() {
        return Preconditions.checkNotNullFromProvides(FirstLaunchCoverViewModelName.getViewModelName());
    }
}
