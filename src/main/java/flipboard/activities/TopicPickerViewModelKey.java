/*
 * Returns the nested TopicPickerViewModel's binary name as its key, checked by Dagger so that a
 * null name throws.
 */
package flipboard.activities;

import dagger.internal.Preconditions;

import vl.GeneratedFactory;

public final class TopicPickerViewModelKey implements GeneratedFactory {
    /**
     * Returns the key of the TopicPickerViewModel.
     */
    public static String getViewModelKey() {
        return Preconditions.checkNotNullFromProvides(TopicPickerViewModelName.getViewModelName());
    }
}
