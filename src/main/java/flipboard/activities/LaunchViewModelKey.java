/*
 * Gives LaunchViewModel's key: the binary name from LaunchViewModelName, checked by Dagger so that
 * a null name throws.
 */
package flipboard.activities;

import dagger.internal.Preconditions;

import vl.GeneratedFactory;

public final class LaunchViewModelKey implements GeneratedFactory {
    /**
     * Returns the key of the LaunchViewModel.
     */
    public static String getViewModelKey() {
        return Preconditions.checkNotNullFromProvides(LaunchViewModelName.getViewModelName());
    }
}
